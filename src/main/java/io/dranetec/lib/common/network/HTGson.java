package io.dranetec.lib.common.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.dranetec.lib.transmitter.model.TransmitterConstants;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Gson used for requests and replies of the tracking server. Dates are written and read as
 * TransmitterConstants.HT_DATETIME_FORMAT in UTC, e.g. "2017-03-01T10:15:30.250Z".
 */
public class HTGson {

    private static final Gson sGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter())
            .create();

    public static Gson gson() {
        return sGson;
    }

    /**
     * SimpleDateFormat is not thread safe and Volley parses replies on its own threads, so each
     * call makes its own formatter.
     */
    private static DateFormat dateFormat() {
        DateFormat df = new SimpleDateFormat(TransmitterConstants.HT_DATETIME_FORMAT, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone(TransmitterConstants.HT_TIMEZONE_UTC));
        return df;
    }

    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(dateFormat().format(src));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                return dateFormat().parse(json.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }
}
