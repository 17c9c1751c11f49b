/*
 * Extends the camera page with the wish flow. Callers hand it a WishContent of wishes, each a
 * title, a WishMode and a list of Items. They then move it through the current wish and item, mark
 * items completed or reset, and enable or disable recording. The page signals the start and end of
 * an answer through IWishCallBack.
 */
package com.alipay.wish.api;

import com.alipay.face.api.IZimFragment;

import java.util.List;

/**
 * The wish page: shows the wishes and their items, and hands its record button to IWishCallBack.
 */
public interface IZimWishFragment extends IZimFragment {
    void onWishContentUpdate(WishContent wishContent);

    void onWishVerify(int wishIndex);

    void onWishItemVerify(int itemIndex);

    void onWishItemCompleted(int itemIndex);

    void onWishItemReset();

    void onWishStatusEnable();

    void onWishStatusDisable();

    void setWishTriggerCallBack(IWishCallBack callBack);

    interface IWishCallBack {
        boolean startRecordWish();

        boolean endRecordWish();
    }

    enum WishMode {
        /**
         * The type strings are the values WishConfig.WishContent.recognizeType takes, so a config
         * entry can be matched against getType().
         */
        FOLLOW_READ_MODE("readMode"), QA_MODE("qaMode"), REGISTER_MODE("registerMode"), CODE_MODE("codeMode");

        private final String type;

        WishMode(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Only wraps the wish list, which stays null until setWishes is called.
     */
    class WishContent {
        private List<Wish> wishes;

        public List<Wish> getWishes() {
            return wishes;
        }

        public void setWishes(List<Wish> wishes) {
            this.wishes = wishes;
        }
    }

    /**
     * Pairs a title and a WishMode with its list of Items; every field starts null.
     */
    class Wish {
        private String wishTitle;
        private WishMode wishMode;
        private List<Item> content;

        public String getWishTitle() {
            return wishTitle;
        }

        public void setWishTitle(String wishTitle) {
            this.wishTitle = wishTitle;
        }

        public WishMode getWishMode() {
            return wishMode;
        }

        public void setWishMode(WishMode wishMode) {
            this.wishMode = wishMode;
        }

        public List<Item> getContent() {
            return content;
        }

        public void setContent(List<Item> content) {
            this.content = content;
        }
    }

    /**
     * One answer: the question, the title shown over the answer, and the time limit in seconds.
     */
    class Item {
        private String answerType;
        private String question;
        private String answerTitle;
        private int time;

        /**
         * Item setters return this, so an Item can be built in one chained expression, e.g. new
         * Item().setQuestion(q).setTime(10).
         */
        public Item setAnswerType(String answerType) {
            this.answerType = answerType;
            return this;
        }

        public String getQuestion() {
            return question;
        }

        public Item setQuestion(String question) {
            this.question = question;
            return this;
        }

        public String getAnswerTitle() {
            return answerTitle;
        }

        public Item setAnswerTitle(String answerTitle) {
            this.answerTitle = answerTitle;
            return this;
        }

        public int getTime() {
            return time;
        }

        public Item setTime(int time) {
            this.time = time;
            return this;
        }
    }
}
