/*
 * Stand-in for Flutter's DartExecutor. It runs no Dart: its messenger hands each call to the Dart
 * side's part, which a host (an example, a test) sets with setDartSide.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {

    private volatile BinaryMessenger dartSide;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartSide(BinaryMessenger dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        BinaryMessenger receiver = dartSide;
        if (receiver != null) {
            receiver.send(channel, method, arguments);
        }
    }
}
