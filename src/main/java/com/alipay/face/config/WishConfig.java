package com.alipay.face.config;

import java.util.List;

public class WishConfig {
    public List<WishContent> wishContent;
    public ControlConfig controlConfig;

    public static class ControlConfig {
        public boolean screenEvidence;
    }

    /**
     * One wish; recognizeType is readMode, qaMode, registerMode or codeMode.
     */
    public static class WishContent {
        public String recognizeTypeName;
        public String recognizeType;
        public List<WishItem> content;
    }

    /**
     * One spoken answer; time is its limit in seconds.
     */
    public static class WishItem {
        public String answerType;
        public String question;
        public String answerTitle;
        public int time;
    }
}
