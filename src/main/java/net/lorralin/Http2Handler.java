/*
 * Defines callbacks for HTTP/2 stream events, built on okhttp's frame types. The events are a
 * reset, request headers, response headers and data chunks, each keyed by stream id. NO_OP is a
 * ready implementation that returns true from every boolean callback, ignores resets and drains
 * data.
 */
package net.lorralin;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;

public interface Http2Handler {
  void onRstStream(int streamId, ErrorCode errorCode);

  boolean onRequest(int streamId, List<Header> requestHeaders);

  boolean onHeaders(int streamId, List<Header> responseHeaders, boolean out);

  boolean onData(int streamId, BufferedSource source, int byteCount, boolean out) throws IOException;

  Http2Handler NO_OP = new Http2Handler() {
    @Override public void onRstStream(int streamId, ErrorCode errorCode) {

    }

    @Override
    public boolean onRequest(int streamId, List<Header> requestHeaders) {
      return true;
    }

    @Override
    public boolean onHeaders(int streamId, List<Header> responseHeaders, boolean last) {
      return true;
    }

    @Override
    public boolean onData(
        int streamId, BufferedSource source, int byteCount, boolean last) throws IOException {
      // Skips exactly byteCount bytes, so the chunk is consumed and the source moves past it.
      source.skip(byteCount);
      return true;
    }
  };
}
