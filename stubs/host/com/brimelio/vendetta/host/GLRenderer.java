// Stand-in for the GL renderer thread, which Robolectric does not have: a GLSurfaceView's renderer
// gets onSurfaceCreated on a thread of its own, with a GL whose glGetString answers a vendor, a
// renderer and an extension list. Nothing is drawn.
package com.brimelio.vendetta.host;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class GLRenderer extends ShadowGLSurfaceView {
  public static final String VENDOR = "Stand-in GPU";
  public static final String RENDERER = "Stand-in GLES 2.0 renderer";
  public static final String EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_KHR_texture_compression_astc_ldr";

  private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
      new Class<?>[] {GL10.class}, (proxy, method, args) -> {
        if (method.getName().equals("glGetString")) {
          switch ((Integer) args[0]) {
            case GL10.GL_VENDOR:
              return VENDOR;
            case GL10.GL_RENDERER:
              return RENDERER;
            case GL10.GL_EXTENSIONS:
              return EXTENSIONS;
            default:
              return null;
          }
        }
        return method.getReturnType() == void.class ? null : 0;
      });

  @Implementation
  protected void setRenderer(GLSurfaceView.Renderer renderer) {
    // Only onSurfaceCreated runs, with a null config. A real GLSurfaceView also calls
    // onSurfaceChanged and onDrawFrame.
    new Thread(() -> renderer.onSurfaceCreated(GL, null), "GLThread").start();
  }

  /** There is no render loop to set a mode on. */
  @Implementation
  protected void setRenderMode(int renderMode) {
  }
}
