// Stand-in for the Flutter engine's TextureRegistry: a surface producer is a SurfaceTexture whose
// Surface the native side draws into (the engine that would show it can't be had here).
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface TextureRegistry {
  SurfaceProducer createSurfaceProducer();

  interface SurfaceProducer {
    long id();

    void setSize(int width, int height);

    Surface getSurface();

    void release();
  }

  /** The engine's registry: one SurfaceTexture per producer. */
  final class Textures implements TextureRegistry {
    private long nextId;

    @Override
    public synchronized SurfaceProducer createSurfaceProducer() {
      final long id = nextId++;
      final SurfaceTexture texture = new SurfaceTexture((int) id);
      final Surface surface = new Surface(texture);
      return new SurfaceProducer() {
        @Override public long id() { return id; }

        @Override public void setSize(int width, int height) { texture.setDefaultBufferSize(width, height); }

        @Override public Surface getSurface() { return surface; }

        @Override public void release() {
          surface.release();
          texture.release();
        }
      };
    }
  }
}
