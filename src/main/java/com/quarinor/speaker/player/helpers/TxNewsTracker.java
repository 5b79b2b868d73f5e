/*
 * Builds one play record per query and hands it to MessageHelper for reporting. startTrack stamps
 * the query and time and adds one entry per song id, but discards the whole record if any id lacks
 * "tc". addReadTimeLen fills in the lengths for a matching entry. reportStatistics sends the
 * record only while a query is still set, then clears it. All methods share the single
 * mTxNewsPlayInfo, which is reused from one query to the next.
 */
package com.quarinor.speaker.player.helpers;

import android.content.Context;

import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.model.PlaySong;
import com.quarinor.speaker.player.statistics.bean.TxNewsPlayInfo;

import java.util.List;

/**
 * TxNewsTracker is use to mark txnews play end and report tx playing history
 */
public class TxNewsTracker {

    private static String Tag = TxNewsTracker.class.getSimpleName();
    private Context mContext;
    private TxNewsPlayInfo mTxNewsPlayInfo = new TxNewsPlayInfo();

    public TxNewsTracker(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Clears entries left from the previous query first. For example, ids "tc1","tc2" give two
     * entries, while "tc1","x9" add "tc1" and then reset everything via stopTrack, leaving the
     * query null. An empty list keeps the query with no entries.
     */
    public void startTrack(String query, List<PlaySong> playSongs) {
        boolean istxprogram = true;
        long time = System.currentTimeMillis();
        mTxNewsPlayInfo.setQuery_time(String.valueOf(time));
        mTxNewsPlayInfo.setQuery_raw(query);
        List<TxNewsPlayInfo.ReadDetail> read_datails = mTxNewsPlayInfo.getRead_datails();
        read_datails.clear();
        for (PlaySong song : playSongs) {
            TxNewsPlayInfo.ReadDetail readDatail = new TxNewsPlayInfo.ReadDetail();
            String id = song.getItemId();
            // Uses contains, not a prefix test, so "tc" anywhere in the id qualifies, and a null
            // id ends tracking.
            if (id != null && id.contains("tc")) {
                readDatail.setDocid(song.getItemId());
                read_datails.add(readDatail);
            } else {
                istxprogram = false;
                break;
            }
        }
        if (!istxprogram) {
            stopTrack();
        }
    }

    public void addReadTimeLen(String id, int voiceTotalLen, int
            voiceCurrentPlayLen) {
        Logger.i(Tag + " addReadTimeLen itemId: " + id + " voiceLen: " +
                voiceTotalLen + " playLen: " + voiceCurrentPlayLen);
        List<TxNewsPlayInfo.ReadDetail> read_datails = mTxNewsPlayInfo.getRead_datails();
        for (TxNewsPlayInfo.ReadDetail readDetail : read_datails) {
            // Only the first entry with this id is updated. Both lengths are divided by 1000 with
            // truncation, so 2999 becomes 2.
            if (readDetail.getDocid().equals(id)) {
                readDetail.setUsr_play_timelen(voiceCurrentPlayLen / 1000);
                readDetail.setVoice_timelen(voiceTotalLen / 1000);
                break;
            }
        }
    }

    public void stopTrack() {
        mTxNewsPlayInfo.setQuery_time(null);
        mTxNewsPlayInfo.setQuery_raw(null);
        mTxNewsPlayInfo.getRead_datails().clear();
    }

    /**
     * The query is null after stopTrack or a rejected startTrack, so those cases send nothing. The
     * record is cleared either way, so each query is reported at most once.
     */
    public void reportStatistics() {
        String query_raw = mTxNewsPlayInfo.getQuery_raw();
        if (query_raw != null) {
            Logger.i(Tag + " reportStatistics " + mTxNewsPlayInfo);
            MessageHelper.reportPlayingTxNews(mContext, mTxNewsPlayInfo);
        }
        stopTrack();
    }

}
