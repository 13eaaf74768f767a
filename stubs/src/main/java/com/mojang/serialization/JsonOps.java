// Stand-in for DataFixerUpper's JsonOps: DynamicOps over gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input instanceof JsonObject) return convertMap(outOps, input);
        if (input instanceof JsonArray) return convertList(outOps, input);
        if (input instanceof JsonNull) return outOps.empty();
        JsonPrimitive p = input.getAsJsonPrimitive();
        if (p.isString()) return outOps.createString(p.getAsString());
        if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
        Number n = p.getAsNumber();
        double d = n.doubleValue();
        // Whole numbers become only int or long, and all others become double. DataFixerUpper's
        // JsonOps also narrows to byte, short or float where the value fits exactly.
        if (d == Math.floor(d) && !Double.isInfinite(d)) {
            long l = n.longValue();
            if (l == (int) l) return outOps.createInt((int) l);
            return outOps.createLong(l);
        }
        return outOps.createDouble(d);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createNumeric(Number i) {
        return new JsonPrimitive(i);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && (p.isString() || p.isNumber())) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a JSON object: " + input);
        // JSON null values pass on as JsonNull here, whereas DataFixerUpper's JsonOps hands them
        // on as null.
        return DataResult.success(o.entrySet().stream().map(e -> Pair.of(new JsonPrimitive(e.getKey()), e.getValue())));
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject o = new JsonObject();
        map.forEach(p -> o.add(p.getFirst().getAsString(), p.getSecond()));
        return o;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(StreamSupport.stream(a.spliterator(), false));
        return DataResult.error(() -> "Not a JSON array: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray a = new JsonArray();
        input.forEach(a::add);
        return a;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
