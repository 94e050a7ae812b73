/*
 * Read-only data message delivered to SubscriptionHandler.onData, filled from JSON through field
 * annotations because it has no setters. The paging member maps to PagingInfo, and data goes
 * through ResponseObjectDataJsonDeserializer into a String array. toString renders every field on
 * indented lines for logs.
 */
package de.tellero.viwi.mib3.library.api.events;

import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.tellero.viwi.mib3.library.internal.utils.ResponseObjectDataJsonDeserializer;

import java.util.Arrays;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WebsocketDataEvent {

    private String event;

    // If the JSON has no paging member this field stays null, hence @Nullable on the getter.
    @JsonProperty("paging")
    private PagingInfo pagingInfo;

    @JsonDeserialize(using = ResponseObjectDataJsonDeserializer.class)
    private String[] data;

    // Holds whatever number the JSON supplies and stays 0 when the member is missing.
    private long timestamp;

    public String getEvent() {
        return event;
    }

    @Nullable
    public PagingInfo getPagingInfo() {
        return pagingInfo;
    }

    @Nullable
    public String[] getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

// --------------------------------------------------------------
// Object METHODS
// --------------------------------------------------------------


    @Override
    public String toString() {
        // Arrays.toString prints "null" when data is null rather than throwing.
        return "WebsocketEvent{\n" +
                "     data=" + Arrays.toString(data) + "\n" +
                "     event='" + event + "'\n" +
                "     pagingInfo=" + pagingInfo + "\n" +
                "     timestamp=" + timestamp + "}";
    }

    // -----------------------------------------------------------------------
    // INNER CLASSES
    // -----------------------------------------------------------------------

    public static class PagingInfo {
        /**
         * next and previous are link strings; total and totalPages remain 0 when absent from the
         * JSON.
         */
        private String next;
        private String previous;
        private int total;
        private int totalPages;

        public String getNext() {
            return next;
        }

        public String getPrevious() {
            return previous;
        }

        public int getTotal() {
            return total;
        }

        public int getTotalPages() {
            return totalPages;
        }

        @Override
        public String toString() {
            return "PagingInfo{\n" +
                    "          next='" + next + "'\n" +
                    "          total=" + total + "\n" +
                    "          totalPages=" + totalPages + "\n" +
                    "          previous='" + previous + "'}";
        }
    }
}
