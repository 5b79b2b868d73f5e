/*
 * Holds one playback report: a query timestamp, a raw query string and a list of per-item play
 * details, each recording a document id, a voice length and how long the user played it. The outer
 * object has no setter for the list, so details are added by changing the list returned from its
 * getter, and toString renders the whole tree for logging.
 */
package com.quarinor.speaker.player.statistics.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :播放详情，包括播放记录时间戳和播放记录列表
 */
public class TxNewsPlayInfo {

    /**
     * Created empty with the object and never replaced, so the getter never returns null.
     */
    private List<ReadDetail> read_details = new ArrayList<>();

    private String query_time;
    private String query_raw;

    public String getQuery_time() {
        return query_time;
    }

    public void setQuery_time(String query_time) {
        this.query_time = query_time;
    }

    public String getQuery_raw() {
        return query_raw;
    }

    public void setQuery_raw(String query_raw) {
        this.query_raw = query_raw;
    }

    /**
     * Returns the live list, not a copy, so adding or removing through it changes this object.
     */
    public List<ReadDetail> getRead_datails() {
        return read_details;
    }

    @Override
    public String toString() {
        return "TxNewsPlayInfo{" + "query_time='" + query_time + '\'' + ", query_raw='" + query_raw + '\'' + ", read_datails=" + read_details + '}';
    }

    public static class ReadDetail {
        private String docid;
        private int voice_timelen;
        private int usr_play_timelen;

        public String getDocid() {
            return docid;
        }

        public void setDocid(String docid) {
            this.docid = docid;
        }

        public int getVoice_timelen() {
            return voice_timelen;
        }

        public void setVoice_timelen(int voice_timelen) {
            this.voice_timelen = voice_timelen;
        }

        public int getUsr_play_timelen() {
            return usr_play_timelen;
        }

        public void setUsr_play_timelen(int usr_play_timelen) {
            this.usr_play_timelen = usr_play_timelen;
        }

        @Override
        public String toString() {
            return "ReadDetail{" +
                    "docid='" + docid + '\'' +
                    ", voice_timelen=" + voice_timelen +
                    ", usr_play_timelen=" + usr_play_timelen +
                    '}';
        }
    }
}
