/*
 * Gson reads and writes joda DateTime values as JSON strings in ISO basic date-time form (no
 * separators, no milliseconds) using one shared formatter, so anything it writes parses back.
 */
package fi.brinotra.bbark.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

// Gson adapter for joda DateTime object, in order to substitute
// the basic ISO format without extensions for the default behaviour.
class DateTimeAdapter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
	/**
	 * withZoneUTC makes printing convert to UTC and makes parsed values come back in UTC, whatever
	 * offset the string carries.
	 */
	private static final DateTimeFormatter isofmt =
		ISODateTimeFormat.basicDateTimeNoMillis().withZoneUTC();

	@Override
    public JsonElement serialize(DateTime date, Type type, JsonSerializationContext jsc) {
		// Milliseconds are dropped on output.
		return new JsonPrimitive(date.toString(isofmt));
	}

	@Override
    public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext jdc) throws JsonParseException {
		String str = json.getAsJsonPrimitive().getAsString();
		DateTime date;
		try {
			// Text with milliseconds or extended separators does not fit this pattern and throws
			// IllegalArgumentException, which is rewrapped so Gson reports a JsonParseException.
			date = isofmt.parseDateTime(str);
		} catch (IllegalArgumentException e) {
			throw new JsonParseException("Invalid DateTime: " + str, e);
		}
		if (date == null)
			throw new JsonParseException("Invalid DateTime: " + str);
		return date;
	}
}
