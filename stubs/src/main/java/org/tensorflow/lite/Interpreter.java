package org.tensorflow.lite;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's Interpreter. The real one is served only as an Android .aar whose
 * native code cannot load on a JVM. This one runs no model: its outputs stay zero (no face) unless
 * a test's own call to {@link #setNextOutputs} sets what the next runs write into them.
 */
public final class Interpreter implements AutoCloseable {
    private static volatile Map<Integer, Object> nextOutputs;

    public Interpreter(ByteBuffer model) {
        if (model == null || model.capacity() == 0) {
            throw new IllegalArgumentException("Model ByteBuffer is empty");
        }
    }

    /** Sets what the next runs write into their outputs, by output index; null: zeros again. */
    public static void setNextOutputs(Map<Integer, Object> outputs) {
        nextOutputs = outputs;
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        Map<Integer, Object> values = nextOutputs;
        if (values == null) {
            return;
        }
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            if (values.containsKey(output.getKey())) {
                copy(values.get(output.getKey()), output.getValue());
            }
        }
    }

    private static void copy(Object from, Object to) {
        if (from.getClass().getComponentType().isArray()) {
            for (int i = 0; i < Array.getLength(from); i++) {
                copy(Array.get(from, i), Array.get(to, i));
            }
        } else {
            System.arraycopy(from, 0, to, 0, Array.getLength(from));
        }
    }

    @Override
    public void close() {
    }
}
