// Stand-in for the Chromium content shell (a renderer, not rebuilt here): a plain android.webkit.WebView whose
// page side is played by the caller.
// Two entangled ends: what one end posts reaches the other end's callback, on its handler; messages
// that arrive before a callback is set wait for it.
package org.chromium.content_public.browser;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class MessagePort {
    public interface MessageCallback {
        void onMessage(String message, MessagePort[] sentPorts);
    }

    private MessagePort peer;
    private MessageCallback callback;
    private Handler handler;
    private boolean closed;
    private final List<Object[]> waiting = new ArrayList<>();

    static MessagePort[] createPair() {
        MessagePort first = new MessagePort();
        MessagePort second = new MessagePort();
        first.peer = second;
        second.peer = first;
        return new MessagePort[]{first, second};
    }

    public void postMessage(String message, MessagePort[] sentPorts) {
        if (closed) {
            throw new IllegalStateException("Port is closed");
        }
        peer.receive(message, sentPorts);
    }

    public synchronized void setMessageCallback(MessageCallback messageCallback, Handler callbackHandler) {
        callback = messageCallback;
        handler = callbackHandler;
        for (Object[] message : waiting) {
            deliver((String) message[0], (MessagePort[]) message[1]);
        }
        waiting.clear();
    }

    private synchronized void receive(String message, MessagePort[] sentPorts) {
        if (closed) {
            return;
        }
        if (callback == null) {
            waiting.add(new Object[]{message, sentPorts});
        } else {
            deliver(message, sentPorts);
        }
    }

    private void deliver(String message, MessagePort[] sentPorts) {
        MessageCallback target = callback;
        Runnable task = () -> {
            if (!closed) {
                target.onMessage(message, sentPorts);
            }
        };
        if (handler != null) {
            handler.post(task);
        } else {
            task.run();
        }
    }

    public synchronized void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
