package com.mivevex.artistapp.data;

/**
 * The fans of a band.
 */
public class BandFans {

    /**
     * The fans overview that the artistapp sync returns with a band.
     */
    public static class Overview {
    }

    /**
     * Which fans a supporters list asks for (ArtistAppFansModule.listSupportersWithCounts).
     */
    public static class ListSpec {
    }

    /**
     * A fan in a supporters list.
     */
    public static class ListFan {
    }

    /**
     * The details of one supporter (fan_deets, buyer_deets).
     */
    public static class SupporterDeets {
    }
}
