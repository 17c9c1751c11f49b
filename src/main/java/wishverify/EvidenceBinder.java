package wishverify;

/**
 * The binder of EvidenceService, as VoiceRecordManager holds it.
 */
public interface EvidenceBinder {
}
