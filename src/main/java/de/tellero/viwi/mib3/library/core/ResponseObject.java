/*
 * Generic response envelope that Jackson fills from backend JSON. It holds the status, timestamp,
 * paging details, error code and message, and a data array of strings that callers parse again as
 * JSON.
 */
package de.tellero.viwi.mib3.library.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.tellero.viwi.mib3.library.internal.utils.ResponseObjectDataJsonDeserializer;

public class ResponseObject {

	public static enum Status {
		ok, error
	};

	@JsonProperty("code")
	private String errorCode;

	@JsonProperty("message")
	private String errorMessage;

	@JsonProperty("paging")
	private PagingInfo pagingInfo;

	private Status status;

	/**
	 * A custom deserializer fills this array; callers such as MIBIdentifier and PrivilegesService
	 * read each element back as a separate JSON object.
	 */
	@JsonDeserialize(using = ResponseObjectDataJsonDeserializer.class)
	private String[] data;

	private long timestamp;

	public static class PagingInfo {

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
	}

	public ResponseObject() {
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public PagingInfo getPagingInfo() {
		return pagingInfo;
	}

	public Status getStatus() {
		return status;
	}

	public String[] getData() {
		return data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * A missing status counts as failure, and so does an error status, so only an explicit ok
	 * returns true.
	 */
	public boolean isSuccessful() {
		return this.status == Status.ok;
	}
}
