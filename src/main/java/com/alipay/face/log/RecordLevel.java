/*
 * Two severities; RecordService maps LOG_ERROR to Log.ERROR and the other to Log.INFO.
 */
package com.alipay.face.log;

public enum RecordLevel {
    LOG_INFO, LOG_ERROR
}
