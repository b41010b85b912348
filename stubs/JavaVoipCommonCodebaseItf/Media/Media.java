/*
 * Stand-in for the VoIP engine library's media part (the engine itself cannot be had here).
 * It serves its own small table of codecs.
 */
package JavaVoipCommonCodebaseItf.Media;

import java.util.ArrayList;
import java.util.Arrays;

public class Media {
    private static final Media instance = new Media();

    public static class TCodec {
        private final int codec;
        private final int dataRate;
        private final int frameTime;
        private final int sampleRate;
        private final String description;

        public TCodec(int codec, int dataRate, int frameTime, int sampleRate, String description) {
            this.codec = codec;
            this.dataRate = dataRate;
            this.frameTime = frameTime;
            this.sampleRate = sampleRate;
            this.description = description;
        }

        public int getCodec() {
            return codec;
        }

        public int getDataRate() {
            return dataRate;
        }

        public int getFrameTime() {
            return frameTime;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public String getDescription() {
            return description;
        }
    }

    public static Media getInstance() {
        return instance;
    }

    public ArrayList GetSupportedCodecs() {
        return new ArrayList<>(Arrays.asList(
                new TCodec(0, 64000, 20, 8000, "G.711 u-law 64 kbit/s 20 ms"),
                new TCodec(8, 64000, 20, 8000, "G.711 a-law 64 kbit/s 20 ms"),
                new TCodec(18, 8000, 20, 8000, "G.729 8 kbit/s 20 ms"),
                new TCodec(9, 64000, 20, 16000, "G.722 64 kbit/s 20 ms"),
                new TCodec(111, 24000, 20, 48000, "Opus 24 kbit/s 20 ms")));
    }
}
