/*
 * Reads the "error" object from a JSON object through Gson, skipping other keys. It returns an
 * empty instance with a null code when the reader is null, the key is absent or parsing fails.
 */
package com.belsatro.sdk.service.web.request;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.service.log.QLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

public class ProviderError {
	private static final String TAG = "ProviderError";

	public static ProviderError readError(JsonReader reader) {
		if(reader != null) {
			final Gson gson = BelsatroRealm.getGsonParser();
			try {
				reader.beginObject();// error block
				while (reader.hasNext()) {
					String name = reader.nextName();
					QLog.d(TAG, "reader.nextName[%s]", name);
					switch(name) {
						case "error":
							ProviderError error = gson.fromJson(reader, new TypeToken<ProviderError>() {}.getType());
							if(error != null) {
								// Returns as soon as a non-null error is parsed, leaving the rest
								// of the enclosing object unread.
								return error;
							}
							break;
						default:
							QLog.d(TAG, "Skipping[%s]: ", name);
							reader.skipValue();
							break;
					}
				}
			} catch (Exception e) {
				QLog.w(e, TAG, "Problem storing event details");
			}
		}
		return new ProviderError();
	}

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {

		String out = "code: ";

		// A null code prints as "code: null".
		out += code;

		return out;
	}
}
