package com.melvivik.autobahn.core.domain;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Turns a put-records future into a Boolean result but keeps the raw result available for checking
 * each record.
 */
public class KinesisResponseFuture extends ResponseFuture {
    private Future<PutRecordsResult> rawFuture;

    public KinesisResponseFuture(Future<PutRecordsResult> rawFuture) {
        super(rawFuture);
        this.rawFuture = rawFuture;
    }

    @Override
    public Boolean get() throws InterruptedException, ExecutionException {
        // A put that failed with an AmazonClientException gives false. Any other failure or an
        // interruption propagates. The timed get is inherited and returns true.
        try {
            rawFuture.get();
        } catch (ExecutionException e) {
            if (!(e.getCause() instanceof AmazonClientException)) throw e;
            return false;
        }
        return true;
    }

    public List<PutRecordsResultEntry> getResultEntries() throws InterruptedException, ExecutionException {
        // Blocks until the put completes.
        return rawFuture.get().getRecords();
    }
}
