/*
 * Status strings; WishVerifyActivity completes the recording only when the validation status
 * equals VERIFY.
 */
package reason;

public class ReasonCodes {
    public static class Codes {
        public static final String VERIFY = "Z1000";
        public static final String CLOSE = "Z1001";
        public static final String FRAME_MISMATCH = "Z1002";
    }
}
