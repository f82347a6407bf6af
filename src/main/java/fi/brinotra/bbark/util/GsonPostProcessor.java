package fi.brinotra.bbark.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Intercepts during gson Object model deserialization
 * and gives a PostProcessable object the possibility to post process
 * stuff before it is delivered to the caller.
 */
public class GsonPostProcessor implements TypeAdapterFactory {
	@Override
	public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {

		final Class<? super T> rawType = type.getRawType();
		if (!PostProcessable.class.isAssignableFrom(rawType)) {
			return null; // not post processable, let other factories handle it
		}

		// getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
		// otherwise use, and create is not re-entered for the same type.
		final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				delegate.write(out, value);
			}

			@Override
			public T read(JsonReader in) throws IOException {
				T result = delegate.read(in);
				// The check also filters out null, so a JSON null is returned without
				// post-processing.
				if (result instanceof PostProcessable) {
					((PostProcessable)result).gsonPostProcess();
				}
				return result;
			}
		};
	}
	/**
	 * gsonPostProcess is called after the delegate has filled all fields. Serialization is left
	 * unchanged.
	 */
	public interface PostProcessable {
		void gsonPostProcess();
	}
}
