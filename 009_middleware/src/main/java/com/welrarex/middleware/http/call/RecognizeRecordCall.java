/*
 * Uploads one stored recognition record per run: once the token check passes, it looks at the
 * store's next record and sends it along with device and app details taken from the middleware
 * core. A successful response removes that record by its remembered id. With no record waiting or
 * the middleware not ready, control passes to the next call in the chain instead. An error
 * response removes nothing, so the record stays in the store.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.api.RecordApi;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.bean.RecognizeRecord;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.record.RecognizeRecordStore;

public class RecognizeRecordCall extends HttpCall<OsBaseResult, Object> {


    /**
     * Id of the record just sent, so that onResponse removes exactly that record.
     */
    private String lastRecordId;

    @Override
    public void execute() {

        if (this.checkToken()) {

            // The record is removed only in onResponse, so it stays stored if the upload never
            // succeeds.
            RecognizeRecord recognizeRecord = RecognizeRecordStore.getInstance().peekRecord();

            if (recognizeRecord == null || !Middleware.isReady()) {

                if (this.next != null) {
                    this.next.execute();//不连接执行下一个
                }

            } else {
                LogcatManager.printLogcat("RecognizeRecord: %s", recognizeRecord.toString());

                this.lastRecordId = recognizeRecord.getId();

                MiddlewareImpl core = (MiddlewareImpl) Middleware.getInstance();

                RecordApi.uploadRecord(this.getToken(), recognizeRecord.getId(), core.getDeviceSerial(), core.getConfig().getAppId(), core.getAppVersion(), core.getSdkVersion(), recognizeRecord.getGoodsCode(), recognizeRecord.getResult(), recognizeRecord.getImagePath(), recognizeRecord.getCreateTime(), this.httpRequestCallback);
            }
        }
    }

    @Override
    public void onResponse(OsBaseResult result) {
        // Relies on execute having set lastRecordId before the request went out.
        RecognizeRecordStore.getInstance().removeRecord(this.lastRecordId);
    }

    @Override
    public void onError(HttpCall.ErrorType errorType) {

    }

    @Override
    public Class<OsBaseResult> getClassT() {
        return OsBaseResult.class;
    }
}
