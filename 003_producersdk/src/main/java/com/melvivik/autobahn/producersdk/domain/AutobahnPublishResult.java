package com.melvivik.autobahn.producersdk.domain;

import java.util.UUID;

/**
 * <p>The AutobahnPublishResult contains information about a publish attempt for a given message.  
 * 
 *<p>The three major scenarios you can expect for a publish attempt are
 *<ol>
 * <li>A message is fully published and will have a tracking id in this object (isPublished is true)</li>
 * <li>A message is "partially" published and will have a tracking id and an Exception in this object 
 * (user may want to resubmit based on the exception, this case may happen with a mutli-attempt publish)</li>
 * <li>A message is not published and will have an exception in this object (user may want to resubmit 
 * based upon the exception)</li>
 * </ol>
 * 
 * @see AutobahnProducer#publishBulkSync(List)  
 *
 */
public class AutobahnPublishResult {   

    /**
     * Only the message is final; the tracking id and exception can be set after construction.
     */
    private final ProducerMessage message;
    private UUID trackingId;
    private Exception exception;
    
    /**
     * Has neither a tracking id nor an exception, so isPublished() is true until an exception is
     * set.
     */
    public AutobahnPublishResult(ProducerMessage originalMessage) {
        this.message = originalMessage;
    }

    public AutobahnPublishResult(ProducerMessage originalMessage, UUID trackingId) {
        this.message = originalMessage;
        this.trackingId = trackingId;
    }
    
    public AutobahnPublishResult(ProducerMessage originalMessage, Exception exception) {
        this.message = originalMessage;
        this.exception = exception;
    }
    public ProducerMessage getMessage() {
        return message;
    }
    public UUID getTrackingId() {
        return trackingId;
    }
    public void setTrackingId(UUID trackingId) {
        this.trackingId = trackingId;
    }
    public Exception getException() {
        return exception;
    }
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Looks only at the exception. A partial publish with both a tracking id and an exception
     * reports false, and a result with neither reports true.
     */
    public boolean isPublished(){
        if(exception == null){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "AutobahnPublishResult [message=" + message + ", trackingId=" + trackingId + ", exception="
                + exception + "]";
    }
}
