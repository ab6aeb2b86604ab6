/*
 * Gson-mapped error entry holding a code, language, title and message. readErrors reads a JSON
 * object, takes its "errors" array as a list of these entries and skips every other key.
 */
package com.belsatro.sdk.service.web.request;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.service.log.QLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.util.ArrayList;
import java.util.List;

public class ErrorData {

	private static final String TAG = "ErrorData";
	private int code;
	private String language;

	/**
	 * Expects the reader at the start of an object. Never returns null: a missing "errors" key or
	 * a parse failure gives an empty list, or the list already read.
	 */
	public static List<ErrorData> readErrors(JsonReader reader) {
		final Gson gson = BelsatroRealm.getGsonParser();
		List<ErrorData> errorDatas = null;
		try {
			reader.beginObject();// error block
			while (reader.hasNext()) {
				String name = reader.nextName();
				QLog.d(TAG, "reader.nextName[%s]", name);
				switch (name) {
					case "errors":
						errorDatas = gson.fromJson(reader, new TypeToken<List<ErrorData>>() {
						}.getType());
						break;
					default:
						QLog.d(TAG, "Skipping[%s]: ", name);
						// Skipping consumes the whole value, even a nested one, so the loop stays
						// on the next key.
						reader.skipValue();
						break;
				}
			}
		} catch (Exception ex) {
			QLog.w(ex, TAG, "Problem storing event details");
		}
		return errorDatas == null ? new ArrayList<>() : errorDatas;
	}

	private String message;
	private String title;

	public int getCode() {
		return code;
	}

	public String getLanguage() {
		return language;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Language is always printed, as "null" when absent; title and message appear only when
		// set.
		String out = String.format("code[%d]", code);
		out += "\n\tlang[" + language + "]";
		if (title != null) {
			out += "\n\ttitle[" + title + "]";
		}
		if (message != null) {
			out += "\n\tmsg[" + message + "]";
		}
		return out;
	}
}
