/*
 * Uploads one stored recognition record per call, with the device serial, store id, version and
 * product id read from the middleware instance. The record id is kept in recordId, so an ok reply
 * deletes exactly that record from RecordManager.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.record.RecordManager;
import com.welrarex.middleware.net.HttpClient;
import com.welrarex.middleware.log.LogcatManager;

public class RecognizeRecordHttpCall extends HttpCall<OsBaseResult> {
    private String recordId;

    @Override
    public void execute() {
        if (checkToken()) {
            RecognizeRecord recognizeRecord = RecordManager.getInstance().nextRecord();
            // With no record left or the middleware not ready, nothing is sent and the chain moves
            // straight on to next. After an upload, next runs from the shared success handler
            // instead. A failed upload keeps the record and stops the chain.
            if (recognizeRecord != null && Middleware.isReady()) {
                LogcatManager.printLogcat("RecognizeRecord: %s", recognizeRecord.toString());
                recordId = recognizeRecord.getId();
                MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
                HttpClient.uploadRecognizeRecord(getToken(), recognizeRecord.getId(), middleware.getDeviceSerial(), middleware.getDeviceInfo().getStoreId(), middleware.getVersion(), middleware.getProductId(), recognizeRecord.getSku(), recognizeRecord.getWeight(), recognizeRecord.getResult(), recognizeRecord.getTime(), httpRequestCallback);
            } else if (next != null) {
                next.execute();
            }
        }
    }

    @Override
    public void onResponse(OsBaseResult result) {
        RecordManager.getInstance().deleteRecord(recordId);
    }

    @Override
    public void onError(HttpError httpError) {
    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}
