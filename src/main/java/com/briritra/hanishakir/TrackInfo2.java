/*
 * parse turns a status body into a new instance, and empty() hands out one shared instance for "no
 * status". songTitle starts as "", so getSongTitle never returns null.
 */
package com.briritra.hanishakir;

/**
 * The status of a live stream as its Shoutcast-style server reports it on /7.html:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one status that stands for none. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * Reads a status page's body; null when it is not seven comma-separated fields with six numbers
     * first (the song title may hold commas).
     */
    static TrackInfo2 parse(String body) {
        // The limit of 7 keeps commas inside the title: "3,1,10,100,5,128,A, B" gives the title
        // "A, B". A body such as "1,2" has too few fields and gives null.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            // Each field is trimmed, so " 3" parses. A non-number, or a value outside int range,
            // throws, and the whole body is rejected.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
