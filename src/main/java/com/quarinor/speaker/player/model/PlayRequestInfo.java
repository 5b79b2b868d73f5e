/*
 * Mutable Parcelable request describing what to play: a song list with a selected index, the
 * paging position, the current item ID and the speech recognition text behind the request. Callers
 * build it with the no-argument constructor and setters. The Parcel constructor rebuilds it field
 * by field in the same order that writeToParcel uses.
 */
package com.quarinor.speaker.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 文件描述：请求播放的数据模型
 */
public class PlayRequestInfo implements Parcelable {
    /**
     * 请求数据位置的索引，用以标记具体点播时候哪一首歌曲
     */
    private int index;

    /**
     * 存储当前语音请求的asr识别结果
     */
    private String asrResult;

    /**
     * 当前请求播放的页数
     */
    private int pageIndex;

    /**
     * 当前列表的总页数
     */
    private int totalPage;

    /**
     * 列表中当前播放歌曲在列表中的ID
     */
    private String curItemId;

    /**
     * 歌曲列表，用以存储待播放的歌曲列表
     */
    private List<PlaySong> itemList;

    /**
     * Leaves the ints at 0 and the strings and list null until setters are called; writeString and
     * writeTypedList accept those nulls.
     */
    public PlayRequestInfo() {

    }

    /**
     * The order must mirror writeToParcel: index, asrResult, pageIndex, totalPage, curItemId,
     * itemList.
     */
    protected PlayRequestInfo(Parcel in) {
        index = in.readInt();
        asrResult = in.readString();
        pageIndex = in.readInt();
        totalPage = in.readInt();
        curItemId = in.readString();
        itemList = in.createTypedArrayList(PlaySong.CREATOR);
    }

    public static final Creator<PlayRequestInfo> CREATOR = new Creator<PlayRequestInfo>() {
        @Override
        public PlayRequestInfo createFromParcel(Parcel in) {
            return new PlayRequestInfo(in);
        }

        @Override
        public PlayRequestInfo[] newArray(int size) {
            return new PlayRequestInfo[size];
        }
    };

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    public String getAsrResult() {
        return asrResult;
    }

    public void setAsrResult(String asrResult) {
        this.asrResult = asrResult;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public String getCurItemId() {
        return curItemId;
    }

    public void setCurItemId(String curItemId) {
        this.curItemId = curItemId;
    }

    /**
     * Returns the stored list reference without copying it.
     */
    public List<PlaySong> getItemList() {
        return itemList;
    }

    /**
     * Keeps the caller's list itself, so later changes to it are seen here and in the next
     * writeToParcel.
     */
    public void setItemList(List<PlaySong> itemList) {
        this.itemList = itemList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(asrResult);
        dest.writeInt(pageIndex);
        dest.writeInt(totalPage);
        dest.writeString(curItemId);
        // A null list round-trips as null through createTypedArrayList.
        dest.writeTypedList(itemList);
    }

    @Override
    public String toString() {
        return "PlayRequestInfo{" +
                "index=" + index +
                ", asrResult='" + asrResult + '\'' +
                "pageIndex=" + pageIndex +
                ", curItemId='" + curItemId + '\'' +
                ", itemList=" + itemList +
                '}';
    }
}
