/*
 * Bridges a Flutter method channel to Android audio focus and routing for a session kind named by
 * Dart. A "configure" call records the kind and output preference, requests focus when the kind
 * changes (except for "recording"), and either takes over the communication route for "voice" or
 * hands it back; a null kind releases everything. Device add and remove callbacks reapply the
 * voice route, while focus loss or the becoming-noisy broadcast clears it, marks it suspended and
 * sends "interrupted" to Dart. The mutable fields are shared by all these paths, and dispose must
 * run last to unregister the listeners.
 */
package io.openim.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class MediaAudioBridge {
  private final Context context;
  private final AudioManager audio;
  private final MethodChannel channel;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Current session kind; null means idle, and interrupted() ignores both null and "recording".
   */
  private String kind;
  /**
   * True while this class has changed the mode and communication device; previousMode is captured
   * only on the false-to-true transition, so repeated applyRoute calls don't overwrite it with
   * MODE_IN_COMMUNICATION.
   */
  private boolean ownsRoute;
  private int previousMode;
  /**
   * Speaker unless the last configure asked for "earpiece"; any other or missing output value
   * selects the speaker.
   */
  private boolean speaker = true;
  /**
   * Set by an interruption; refreshRoute then stops reapplying, and configure with an unchanged
   * kind fails.
   */
  private boolean routeSuspended;
  private AudioFocusRequest focus;

  /**
   * Any negative change (permanent, transient or ducking loss) is an interruption, posted so it
   * runs on the main looper where device callbacks also arrive.
   */
  private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
    if (focusChange < 0) main.post(this::interrupted);
  };

  private final AudioDeviceCallback devices = new AudioDeviceCallback() {
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
      refreshRoute();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
      refreshRoute();
    }
  };

  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      interrupted();
    }
  };

  public MediaAudioBridge(Context context, BinaryMessenger messenger) {
    this.context = context;
    audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    channel = new MethodChannel(messenger, "openim/media_audio");
    audio.registerAudioDeviceCallback(devices, main);
    // From Android 13 a runtime receiver must declare whether it is exported; the system broadcast
    // still reaches a not-exported one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(
          noisy,
          new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
          Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(
          noisy,
          new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
    channel.setMethodCallHandler((call, result) -> {
      // Reports bridge state plus the live mode and, on Android 12+, the communication device type
      // (null if none), otherwise the speakerphone flag.
      if (call.method.equals("snapshot")) {
        final HashMap<String, Object> route = new HashMap<>();
        route.put("kind", kind);
        route.put("speaker", speaker);
        route.put("mode", audio.getMode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          final AudioDeviceInfo device = audio.getCommunicationDevice();
          route.put("deviceType", device == null ? null : device.getType());
        } else {
          route.put("speakerphone", audio.isSpeakerphoneOn());
        }
        result.success(route);
        return;
      } else if (!call.method.equals("configure")) {
        result.notImplemented();
        return;
      }
      try {
        final String nextKind = call.argument("kind");
        // Stored before the kind checks, so even a releasing call updates it.
        speaker = !"earpiece".equals(call.argument("output"));
        if (nextKind == null) {
          release();
          result.success(null);
          return;
        }
        final boolean changedKind = !nextKind.equals(kind);
        kind = nextKind;
        // Example: after an interruption during "voice", configure("voice") throws here; the catch
        // releases, resetting kind to null, so the next configure("voice") is a kind change and
        // requests focus again.
        if (routeSuspended && !changedKind) {
          throw new IllegalStateException("Audio focus interrupted");
        }
        routeSuspended = false;
        // Focus is requested only on a kind change, so repeated calls with the same kind just
        // reapply the route.
        if (changedKind && !"recording".equals(kind)) requestFocus();
        if ("voice".equals(kind)) applyRoute();
        else clearRoute();
        result.success(null);
      } catch (Exception error) {
        release();
        result.error("audio_route", error.getMessage(), null);
      }
    });
  }

  /**
   * Voice gets voice-communication/speech attributes and every other kind media/movie; the Android
   * 8+ request is kept in focus so release abandons the same object. Anything but an immediate
   * grant throws.
   */
  private void requestFocus() {
    final AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage("voice".equals(kind)
            ? AudioAttributes.USAGE_VOICE_COMMUNICATION
            : AudioAttributes.USAGE_MEDIA)
        .setContentType("voice".equals(kind)
            ? AudioAttributes.CONTENT_TYPE_SPEECH
            : AudioAttributes.CONTENT_TYPE_MOVIE)
        .build();
    final int status;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(attributes)
          .setOnAudioFocusChangeListener(focusListener, main)
          .setWillPauseWhenDucked(true)
          .build();
      status = audio.requestAudioFocus(focus);
    } else {
      status = audio.requestAudioFocus(
          focusListener,
          "voice".equals(kind)
              ? AudioManager.STREAM_VOICE_CALL
              : AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN);
    }
    if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      throw new IllegalStateException("Audio focus denied");
    }
  }

  /**
   * Wired, USB, Bluetooth (A2DP, SCO, LE) and hearing-aid outputs count as external; the built-in
   * speaker and earpiece do not.
   */
  private boolean external(AudioDeviceInfo device) {
    final int type = device.getType();
    return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        || type == AudioDeviceInfo.TYPE_USB_HEADSET
        || type == AudioDeviceInfo.TYPE_USB_DEVICE
        || type == AudioDeviceInfo.TYPE_HEARING_AID
        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
        || type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
  }

  private void applyRoute() {
    AudioDeviceInfo external = null;
    for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      if (external(device)) {
        external = device;
        break;
      }
    }
    if (external != null) {
      // With a headset attached, route to it or leave the route to the system.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        clearRoute();
        return;
      }
      // A communication device that is already external is kept, so a chosen headset isn't swapped
      // for the first one listed.
      AudioDeviceInfo target = audio.getCommunicationDevice();
      if (target == null || !external(target)) target = null;
      if (target == null) {
        for (AudioDeviceInfo candidate : audio.getAvailableCommunicationDevices()) {
          if (external(candidate)) {
            target = candidate;
            break;
          }
        }
      }
      if (target == null) {
        clearRoute();
        return;
      }
      if (!ownsRoute) {
        previousMode = audio.getMode();
        ownsRoute = true;
      }
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
      if (!audio.setCommunicationDevice(target)) {
        throw new IllegalStateException("Headset route unavailable");
      }
      return;
    }
    if (!ownsRoute) {
      previousMode = audio.getMode();
      ownsRoute = true;
    }
    // Without a headset, Android 12+ selects the built-in speaker or earpiece by type and throws
    // if it is missing or refused; older versions only toggle speakerphone.
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      final int wanted = speaker
          ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
          : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
      AudioDeviceInfo output = null;
      for (AudioDeviceInfo candidate : audio.getAvailableCommunicationDevices()) {
        if (candidate.getType() == wanted) {
          output = candidate;
          break;
        }
      }
      if (output == null || !audio.setCommunicationDevice(output)) {
        throw new IllegalStateException("Requested audio output unavailable");
      }
      return;
    }
    audio.setSpeakerphoneOn(speaker);
  }

  /**
   * Failures here become an interruption rather than an exception, since no Dart call is waiting
   * for a result.
   */
  private void refreshRoute() {
    if (!"voice".equals(kind) || routeSuspended) return;
    try {
      applyRoute();
    } catch (Exception error) {
      interrupted();
    }
  }

  /**
   * No-op unless this class owns the route; the mode is restored only while it is still
   * MODE_IN_COMMUNICATION, leaving a mode set by something else alone.
   */
  private void clearRoute() {
    if (!ownsRoute) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audio.clearCommunicationDevice();
    } else {
      audio.setSpeakerphoneOn(false);
    }
    if (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
      audio.setMode(previousMode);
    }
    ownsRoute = false;
  }

  /**
   * Suspends rather than releases: kind and focus stay, and routeSuspended blocks refreshRoute
   * until Dart reconfigures.
   */
  private void interrupted() {
    if (kind == null || "recording".equals(kind)) return;
    clearRoute();
    routeSuspended = true;
    channel.invokeMethod("interrupted", null);
  }

  /**
   * Abandons focus through the API matching how it was requested, then drops the request so a
   * later one is built fresh.
   */
  private void release() {
    kind = null;
    routeSuspended = false;
    clearRoute();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null) {
      audio.abandonAudioFocusRequest(focus);
    } else {
      audio.abandonAudioFocus(focusListener);
    }
    focus = null;
  }

  /**
   * Call once: unregisterReceiver throws for a receiver that is no longer registered.
   */
  public void dispose() {
    release();
    audio.unregisterAudioDeviceCallback(devices);
    context.unregisterReceiver(noisy);
    channel.setMethodCallHandler(null);
  }
}
