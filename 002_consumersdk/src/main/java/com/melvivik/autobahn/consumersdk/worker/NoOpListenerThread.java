package com.melvivik.autobahn.consumersdk.worker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.melvivik.autobahn.common.domain.AutobahnMessage;
import com.melvivik.autobahn.common.domain.AutobahnMetadata;
import com.melvivik.autobahn.common.domain.Environment;
import com.melvivik.autobahn.common.domain.StreamType;
import com.melvivik.autobahn.common.logging.AutobahnLogger;
import com.melvivik.autobahn.common.sdk.auth.AutobahnIdentityProvider;
import com.melvivik.autobahn.consumersdk.AutobahnReceiver;
import com.melvivik.autobahn.consumersdk.Utils.ConsumerHelper;
import com.melvivik.autobahn.consumersdk.listener.ListenerThread;
import com.melvivik.pearsonlibv2.utils.ThreadUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A concrete impl. of ListenerThread which does not perform any actual network IO.
 * Note that, as a ListenerThread, this class should not be instantiated or subclassed by
 * consuming projects.
 */
class NoOpListenerThread extends ListenerThread {

  /**
   * The logger for this class.
   */
  protected AutobahnLogger logger = AutobahnLogger.getLogger(AutobahnConsumer.class);

  /**
   * The ID of this listener thread.
   */
  private String threadId;

  /**
   * The name of the queue on which this listener should be running.
   */
  private String queueName;

  /**
   * The AutobahnReceiver to which messages will be send upon their receipt.
   */
  private AutobahnReceiver messageReceiver;

  /**
   * If this is set to false, running the loop will be terminated.
   */
  private volatile boolean keepRunning = true;

  /**
   * If this is true, the listening loop is running.
   */
  private volatile boolean running = true;

  /**
   * The number of milliseconds to sleep for after handling an `Empty Response`, or
   * after finishing processing a batch.
   */
  private long pollFrequency;

  /**
   * The parser instance used for deserializing messages from resource files.
   */
  private JsonParser jsonParser = new JsonParser();

  /**
   * Pre-seeded mock messages, keyed by queue name. If a queue has no entry, this class
   * generates random messages for it.
   */
  private static HashMap<String, AutobahnMessage[]> mockMessages = null;

  /**
   * The index of the currently-being-parsed message from the mock messages supplied from a resource
   * file.
   */
  private int mockMessageIndex = 0;

  /**
   * The identity provider supplied on creation. Nothing from the provider is used here.
   */
  private AutobahnIdentityProvider identityProvider;

  ConsumerHelper consumerHelper = new ConsumerHelper();

  /**
   * Instantiates this object with the information pertinent to the creating queue AND the mock
   * values used to run the iteration.
   *
   * The mock data used is perfectly valid because this class does not
   * perform any actual network IO.
   *
   * <strong>Important note, if using a pre-seeded JSON message for consumption in this class, the
   * file containing the messages to be used must be parseable JSON with the messages contained
   * within a valid JSON array</strong>
   *
   * @param threadId The ID of this listener thread.
   * @param queueName The queue on which this thread should be listening.
   * @param messageReceiver The AutobahnReceiver which will be delivered the messages upon receipt.
   * @param pollFrequency How long to sleep after handling an `Empty Response` or finishing a
   * successful batch of messages.
   * @param identityProvider An AutobahnIdentityProvider.
   */
  NoOpListenerThread(String threadId, String queueName, AutobahnReceiver messageReceiver,
                     long pollFrequency, AutobahnIdentityProvider identityProvider) {
    this.messageReceiver = messageReceiver;
    this.queueName = queueName;
    this.threadId = threadId;
    this.pollFrequency = pollFrequency;
    this.identityProvider = identityProvider;
    readAndSetMockMessages(queueName);
  }

  /**
   * Reads the contents of the provided queueName as a file and parses the contents into a JSON array
   * containing mocked AutobahnMessages.
   *
   * @param queueName The name of the queue that should be listening. By default, this is ignored by
   * the NoOpListener (since no actual communication is taking place). However, this can also point
   * to a pre-seeded JSON file on the disk itself from which we can read and deserialize mock
   * messages.
   */
  private synchronized void readAndSetMockMessages(String queueName) {
    // The map is static, so a file loaded for one queue name is reused by every later thread on
    // that queue.
    if (NoOpListenerThread.mockMessages == null) {
      NoOpListenerThread.mockMessages = new HashMap<>();
    }

    // The file is read only once per queue name.
    if (NoOpListenerThread.mockMessages.get(queueName) == null) {
      try {
        File mockMessageLocation = new File(queueName);
        // A missing path falls back to random messages. A path that exists but is not a file makes
        // the constructor throw.
        if (!mockMessageLocation.exists()) {
          logger.info(queueName + " does not exist or is not a readable file; defaulting to "
              + "random messages");
        } else if (mockMessageLocation.isFile()) {
          logger.info("Reading file for mock messages from: " + queueName);
          NoOpListenerThread.mockMessages.put(queueName, readMockMessages(mockMessageLocation));
        } else {
          throw new IllegalArgumentException(queueName + " is not a file.");
        }
      } catch (NullPointerException | IOException e) {
        logger.info(queueName + " does not exist or is not a readable file; defaulting to "
            + "random messages");
      } catch (JsonSyntaxException e) {
        throw new IllegalArgumentException("The provided file: " + queueName + " is not valid " +
            "JSON. Cannot use invalid JSON for mocking.", e);
      }
    } else {
      logger.info("Mock messages already set for this queue: " + queueName);
    }
  }

  /**
   * Reads the mock messages in the provided file.
   *
   * @param messagesFile A pre-seeded JSON file on the disk containing a JSON array of mock
   * messages.
   * @return An array of AutobahnMessages which were deserialized successfully.
   * @throws IOException if there were any issues reading mock data from the provided file.
   */
  private AutobahnMessage[] readMockMessages(File messagesFile) throws IOException {
    FileReader reader = null;
    try {
      reader = new FileReader(messagesFile);
      // The file's top-level value must be a JSON array. Anything else fails this cast with a
      // ClassCastException that is not caught here, so it escapes the constructor.
      JsonArray messageArray = (JsonArray) jsonParser.parse(reader);
      Iterator<JsonElement> elementIterator = messageArray.iterator();
      AutobahnMessage[] toReturn = new AutobahnMessage[messageArray.size()];
      int counter = 0;
      while (elementIterator.hasNext()) {
        // Each array element must be a JSON object.
        JsonObject messageObject = (JsonObject) elementIterator.next();
        toReturn[counter++] = AutobahnMessage.createFromJson(messageObject.toString());
      }
      return toReturn;
    } finally {
      // The reader is closed even when parsing or casting fails.
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * Runs this worker. The worker will loop while keepRunning is true. If keepRunning is false, then
   * the loop will complete the iteration and close-out gracefully. Note that this method is
   * threaded via it's parent class (ListenerThread).
   */
  @Override
  public void run() {
    logger.info("Starting listening thead: " + threadId + " on queue: " + queueName);
    // The thread is renamed so that log lines identify which listener wrote them.
    Thread.currentThread().setName(threadId);

    // keepRunning is checked only between messages and after each sleep. A stop request therefore
    // waits for the current message and any sleep in progress.
    while (keepRunning) {
      try {
        // The random number of messages to fake for this iteration.
        int randomNumOfMessagesToFake = (int) Math.floor(Math.random() * 10 - 1);
        // randomNumOfMessagesToFake ranges from -1 to 8. For example, random 0.05 gives
        // floor(-0.5) = -1 and random 0.95 gives floor(8.5) = 8. Both -1 and 0 yield an empty
        // list, because neither helper's loop runs for a count below 1.
        List<AutobahnMessage> messages;
        if (NoOpListenerThread.mockMessages.get(queueName) == null) {
          messages = generateRandomMessages(randomNumOfMessagesToFake);
        } else {
          messages = getMessagesFromMemory(randomNumOfMessagesToFake);
        }

        if (messages.isEmpty() && logger.isTraceEnabled()) {
          logger.trace("Empty Response");
        } else {
          for (AutobahnMessage message : messages) {
            if (messageReceiver.messageReceived(threadId, queueName, message)) {
              logger.trace("Message Processed: ", message.getAutobahnMetadata());
            } else {
              logger.warn("Warning: Message was not processed by AutobahnReceiver:"
                              + message.getAutobahnMetadata().toString());
            }
            // Stop mid-batch, dropping the rest of this poll's messages.
            if (!keepRunning) {
              break;
            }
          }
        }
        if (logger.isTraceEnabled()) {
          logger.trace("End Of poll for thread: " + threadId + " on queue: " + queueName);
        }
        // A sleep follows every poll, empty, full or failed.
        ThreadUtils.sleep(pollFrequency);

      } catch (Exception e) {
        messageReceiver.handleException(threadId, queueName, e);
        ThreadUtils.sleep(pollFrequency);
      }
    }
    // This is cleared only once the loop has exited. stopListening() waits for it.
    running = false;
  }

  /**
   * A helper method which generates messagesToFake number of messages to "handle" from the
   * queue.
   *
   * @param messagesToFake The number of messages to "read" from the queue.
   * @return A List of AutobahnMessages which were generated. These messages are replete with random
   * crap.
   */
  private List<AutobahnMessage> generateRandomMessages(int messagesToFake) {
    List<AutobahnMessage> messages = new ArrayList<>();
    for (int i = 0; i < messagesToFake; i++) {
      AutobahnMessage message = new AutobahnMessage("namespace-here", "messageTypeCode-here",
          "1.0.8", "originatingSystemCodeHere",
          UUID.randomUUID().toString(), StreamType.EVENT,
          "{\"sample\":\"This is a sample messagebody: " + Math.floor(Math.random() * 10000) + "\"}",
          "NoOpListener-MockProducer",
          Environment.DEV);

      Map<String, String> tags = new HashMap<>();
      tags.put("color", "red");
      tags.put("app", "testApp");
      message.getAutobahnMetadata().setRoutingTags(tags);

      AutobahnMetadata metadata = message.getAutobahnMetadata();
      metadata.setTrackingId(UUID.randomUUID());

      // Backdate the received time by a random number of whole seconds
      long delay = (long) (Math.random() * 15) * 1000;
      DateTime receivedDateTime = new DateTime(new Date().getTime() - delay);
      // The received time is written as ISO 8601 in UTC, with milliseconds.
      DateTimeFormatter dtFormatter = ISODateTimeFormat.dateTime().withZoneUTC();
      metadata.setReceivedDt(receivedDateTime.toString(dtFormatter));
      message.setAutobahnMetadata(metadata);
      messages.add(message);
    }
    return messages;
  }

  /**
   * A helper method which will read messageToFake number of messages ot "handle" from the
   * mocked data supplied from a JSON resource file, wrapping around at the end.
   *
   * @param messagesToFake The number of messages to "read" from the queue.
   * @return A List of AutobahnMessages which were parsed from the queue. These messages are
   * deterministic.
   */
  private List<AutobahnMessage> getMessagesFromMemory(int messagesToFake) {
    List<AutobahnMessage> messages = new ArrayList<>();
    for (int i = 0; i < messagesToFake; i++) {
      // The index wraps to 0 at the end of the array and is kept between polls. With 3 stored
      // messages, index 2 and a count of 4, this returns elements 2, 0, 1, 2 and leaves the index
      // at 3. The same stored objects are handed out on each pass. With an empty array, any
      // positive count throws ArrayIndexOutOfBoundsException, which run() passes to
      // handleException.
      if (this.mockMessageIndex >= NoOpListenerThread.mockMessages.get(queueName).length) {
        this.mockMessageIndex = 0;
      }
      AutobahnMessage message = NoOpListenerThread.mockMessages.get(queueName)[this.mockMessageIndex];
      messages.add(message);
      this.mockMessageIndex++;
    }
    return messages;
  }

  /**
   * Sets keepRunning to false then checks running in a loop to see if it's "ok" to stop.
   * This method will block while running is true.
   */
  @Override
  public void stopListening() {
    // This blocks the caller, checking every 100 ms until run() has left its loop and cleared
    // running.
    keepRunning = false;
    while (running) {
      logger.debug("Waiting for listener thread (" + threadId + ") to stop...");
      ThreadUtils.sleep(100);
    }
    logger.debug("Listener thread (" + threadId + ") has stopped cleanly.");
  }

  /**
   * Indicates whether or not this is currently running.
   *
   * @return True if this is running. False otherwise.
   */
  @Override
  public boolean isRunning() {
    return this.running;
  }

}
