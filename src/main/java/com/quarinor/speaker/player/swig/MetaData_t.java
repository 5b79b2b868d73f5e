/*
 * Wraps a native metadata record through a raw pointer: each setter and getter forwards the
 * pointer and this object to ShairportJNI, which reads or writes the native field. The public
 * constructor allocates the record natively and takes ownership, and delete or finalize releases
 * it once, after which the pointer is zero.
 */
package com.quarinor.speaker.player.swig;

public class MetaData_t {
    /**
     * True only while this wrapper must free the native record; it is cleared before the free so
     * the free cannot happen twice.
     */
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected MetaData_t(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Maps a null wrapper to pointer 0 so callers can pass null on to native code without a check.
     */
    protected static long getCPtr(MetaData_t obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Synchronized so that concurrent calls, or a call racing finalize, free the record at most
     * once; a non-owning wrapper only forgets its pointer.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ShairportJNI.delete_MetaData_t(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public void setArtist(String value) {
        ShairportJNI.MetaData_t_artist_set(this.swigCPtr, this, value);
    }

    public String getArtist() {
        return ShairportJNI.MetaData_t_artist_get(this.swigCPtr, this);
    }

    public void setTitle(String value) {
        ShairportJNI.MetaData_t_title_set(this.swigCPtr, this, value);
    }

    public String getTitle() {
        return ShairportJNI.MetaData_t_title_get(this.swigCPtr, this);
    }

    public void setAlbum(String value) {
        ShairportJNI.MetaData_t_album_set(this.swigCPtr, this, value);
    }

    public String getAlbum() {
        return ShairportJNI.MetaData_t_album_get(this.swigCPtr, this);
    }

    public void setArtwork(String value) {
        ShairportJNI.MetaData_t_artwork_set(this.swigCPtr, this, value);
    }

    public String getArtwork() {
        return ShairportJNI.MetaData_t_artwork_get(this.swigCPtr, this);
    }

    public void setComment(String value) {
        ShairportJNI.MetaData_t_comment_set(this.swigCPtr, this, value);
    }

    public String getComment() {
        return ShairportJNI.MetaData_t_comment_get(this.swigCPtr, this);
    }

    public void setGenre(String value) {
        ShairportJNI.MetaData_t_genre_set(this.swigCPtr, this, value);
    }

    public String getGenre() {
        return ShairportJNI.MetaData_t_genre_get(this.swigCPtr, this);
    }

    /**
     * Allocates the native record and marks this wrapper as its owner, so delete will free it.
     */
    public MetaData_t() {
        this(ShairportJNI.new_MetaData_t(), true);
    }
}
