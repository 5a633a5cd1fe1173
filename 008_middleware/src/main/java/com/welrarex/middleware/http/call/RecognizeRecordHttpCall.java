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
            RecognizeRecord r = RecordManager.getInstance().nextRecord();
            if (r != null && Middleware.isReady()) {
                LogcatManager.printLogcat("RecognizeRecord: %s", r.toString());
                recordId = r.getId();
                MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
                HttpClient.uploadRecognizeRecord(getToken(), r.getId(), middleware.getDeviceSerial(), middleware.getDeviceInfo().getStoreId(), middleware.getVersion(), middleware.getProductId(), r.getSku(), r.getWeight(), r.getResult(), r.getTime(), httpRequestCallback);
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
