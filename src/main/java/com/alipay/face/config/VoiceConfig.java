package com.alipay.face.config;

public class VoiceConfig {
    public Coll coll;

    public Coll getColl() {
        return coll;
    }

    /**
     * Recording settings: minTime and maxTime bound the whole answer in seconds; minDb is the
     * level the voice must reach.
     */
    public static class Coll {
        public int minTime;
        public int maxTime;
        public int channelNum;
        public int sampleFreq;
        public int sampleBit;
        public int minDb;
    }
}
