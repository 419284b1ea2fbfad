/*
 * Registers 57 native plugins with a FlutterEngine, one after another, through the engine's plugin
 * registry. Each registration sits in its own try/catch on Throwable, so a failing plugin is
 * logged and the rest still load. Without that, the first failure would skip every plugin after
 * it. The class has no state apart from a log tag and needs no setup, so the only call is
 * registerWith, made once per engine. Plugins are added in alphabetical order of their Dart
 * package names, and that order is also the order in which the engine attaches them.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;

import chat.chat99.qr.QrImageDecoderPlugin;

import com.aaassseee.screen_brightness_android.ScreenBrightnessAndroidPlugin;
import com.alexmercerind.media_kit_libs_android_video.MediaKitLibsAndroidVideoPlugin;
import com.alexmercerind.media_kit_video.MediaKitVideoPlugin;
import com.baseflow.geolocator.GeolocatorPlugin;
import com.baseflow.googleapiavailability.GoogleApiAvailabilityPlugin;
import com.baseflow.permissionhandler.PermissionHandlerPlugin;
import com.benjaminabel.vibration.VibrationPlugin;
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.crazecoder.openfile.OpenFilePlugin;
import com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin;
import com.example.flutter_media_store.FlutterMediaStorePlugin;
import com.example.image_gallery_saver_plus.ImageGallerySaverPlusPlugin;
import com.example.video_compress.VideoCompressPlugin;
import com.fintasys.emoji_picker_flutter.EmojiPickerFlutterPlugin;
import com.fluttercandies.flutter_image_compress.ImageCompressPlugin;
import com.fluttercandies.photo_manager.PhotoManagerPlugin;
import com.github.rmtmckenzie.native_device_orientation.NativeDeviceOrientationPlugin;
import com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin;
import com.jrai.flutter_keyboard_visibility.FlutterKeyboardVisibilityPlugin;
import com.kurenai7968.volume_controller.VolumeControllerPlugin;
import com.llfbandit.record.RecordPlugin;
import com.mr.flutter.plugin.filepicker.FilePickerPlugin;
import com.ryanheise.audio_session.AudioSessionPlugin;
import com.ryanheise.just_audio.JustAudioPlugin;
import com.ryanheise.just_waveform.JustWaveformPlugin;
import com.tekartik.sqflite.SqflitePlugin;
import com.tryingoutsomething.soundmode.sound_mode.SoundModePlugin;

import de.julianassmann.flutter_background.FlutterBackgroundPlugin;

import dev.fluttercommunity.plus.connectivity.ConnectivityPlugin;
import dev.fluttercommunity.plus.device_info.DeviceInfoPlusPlugin;
import dev.fluttercommunity.plus.packageinfo.PackageInfoPlugin;
import dev.fluttercommunity.plus.sensors.SensorsPlugin;
import dev.fluttercommunity.plus.share.SharePlusPlugin;
import dev.fluttercommunity.plus.wakelock.WakelockPlusPlugin;
import dev.fluttered.map_launcher.MapLauncherPlugin;

import in.lazymanstudios.uri_to_file.UriToFilePlugin;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.camera.CameraPlugin;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin;
import io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin;
import io.flutter.plugins.googlesignin.GoogleSignInPlugin;
import io.flutter.plugins.imagepicker.ImagePickerPlugin;
import io.flutter.plugins.localauth.LocalAuthPlugin;
import io.flutter.plugins.pathprovider.PathProviderPlugin;
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin;
import io.flutter.plugins.urllauncher.UrlLauncherPlugin;
import io.flutter.plugins.videoplayer.VideoPlayerPlugin;
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin;
import io.livekit.plugin.LiveKitPlugin;
import io.openim.flutter_openim_sdk.FlutterOpenimSdkPlugin;
import io.openim.live.alert.flutter_openim_live_alert.FlutterOpenimLiveAlertPlugin;
import io.openim.yyeva.YyevaPlayerPlugin;

import me.liolin.app_badge_plus.AppBadgePlusPlugin;

import net.touchcapture.qr.flutterqrplus.FlutterQrPlusPlugin;

import video.api.flutter.livestream.ApiVideoLiveStreamPlugin;

import vn.hunghd.flutter.plugins.imagecropper.ImageCropperPlugin;

/**
 * Safer version of [io.flutter.plugins.GeneratedPluginRegistrant].
 * It wraps each plugin registration in a try-catch block to prevent crashes on plugin loading errors.
 */
@Keep
public final class SafePluginRegistrant {
  /**
   * Tag for every error logged below, so all registration failures can be found in logcat under
   * one name.
   */
  private static final String TAG = "SafePluginRegistrant";

  /**
   * Returns nothing; afterwards the engine's registry holds each plugin whose constructor and add
   * call both finished. It never throws for a single plugin, which makes partial success possible:
   * a plugin that failed has no native side, so its Dart calls reach no handler while the others
   * work. The engine should be non-null. A null engine is not reported once: each of the 57 blocks
   * hits a NullPointerException on getPlugins() and logs its own error.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
    // The constructor runs inside the try on purpose. A missing class or native library surfaces
    // as an Error, such as a linkage error, when new is evaluated, not when add runs. Catching
    // only Exception would let that Error escape and end registration for all later plugins.
    try {
      flutterEngine.getPlugins().add(new ApiVideoLiveStreamPlugin());
    } catch (Throwable t) {
      // Each log line gives the Dart package name, then the fully qualified Java class, then the
      // Throwable, so the stack trace is kept. Keep this pair in sync with the constructor above
      // when copying a block to add a plugin.
      Log.e(TAG, "Error registering plugin apivideo_live_stream, video.api.flutter.livestream.ApiVideoLiveStreamPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new AppBadgePlusPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin app_badge_plus, me.liolin.app_badge_plus.AppBadgePlusPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new AudioSessionPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin audio_session, com.ryanheise.audio_session.AudioSessionPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new CameraPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin camera_android, io.flutter.plugins.camera.CameraPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new ConnectivityPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin connectivity_plus, dev.fluttercommunity.plus.connectivity.ConnectivityPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new DeviceInfoPlusPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin device_info_plus, dev.fluttercommunity.plus.device_info.DeviceInfoPlusPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new EmojiPickerFlutterPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin emoji_picker_flutter, com.fintasys.emoji_picker_flutter.EmojiPickerFlutterPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FilePickerPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin file_picker, com.mr.flutter.plugin.filepicker.FilePickerPlugin", t);
    }
    // The core plugin is added before the messaging plugin that follows. That comes from the
    // alphabetical order ("core" sorts before "messaging"), not from a check here. If core fails,
    // messaging is still attempted, and any need it has for core shows up inside that plugin at
    // run time.
    try {
      flutterEngine.getPlugins().add(new FlutterFirebaseCorePlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin firebase_core, io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterFirebaseMessagingPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin firebase_messaging, io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterBackgroundPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_background, de.julianassmann.flutter_background.FlutterBackgroundPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new ImageCompressPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_image_compress_common, com.fluttercandies.flutter_image_compress.ImageCompressPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterKeyboardVisibilityPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_keyboard_visibility, com.jrai.flutter_keyboard_visibility.FlutterKeyboardVisibilityPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterLocalNotificationsPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_local_notifications, com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterMediaStorePlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_media_store, com.example.flutter_media_store.FlutterMediaStorePlugin", t);
    }
    // The two openim packages sort by their suffixes ("live_alert" before "sdk"), so the alert
    // plugin is added before the sdk plugin even though the names suggest the reverse.
    try {
      flutterEngine.getPlugins().add(new FlutterOpenimLiveAlertPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_openim_live_alert, io.openim.live.alert.flutter_openim_live_alert.FlutterOpenimLiveAlertPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterOpenimSdkPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_openim_sdk, io.openim.flutter_openim_sdk.FlutterOpenimSdkPlugin", t);
    }
    // This block only registers the lifecycle plugin like any other. Nothing here makes later
    // plugins wait for it, and a failure here does not stop the blocks after it.
    try {
      flutterEngine.getPlugins().add(new FlutterAndroidLifecyclePlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_plugin_android_lifecycle, io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterSecureStoragePlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_secure_storage, com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterWebRTCPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin flutter_webrtc, com.cloudwebrtc.webrtc.FlutterWebRTCPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new GeolocatorPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin geolocator_android, com.baseflow.geolocator.GeolocatorPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new GoogleApiAvailabilityPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin google_api_availability_android, com.baseflow.googleapiavailability.GoogleApiAvailabilityPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new GoogleSignInPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin google_sign_in_android, io.flutter.plugins.googlesignin.GoogleSignInPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new ImageCropperPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin image_cropper, vn.hunghd.flutter.plugins.imagecropper.ImageCropperPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new ImageGallerySaverPlusPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin image_gallery_saver_plus, com.example.image_gallery_saver_plus.ImageGallerySaverPlusPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new ImagePickerPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin image_picker_android, io.flutter.plugins.imagepicker.ImagePickerPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new JustAudioPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin just_audio, com.ryanheise.just_audio.JustAudioPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new JustWaveformPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin just_waveform, com.ryanheise.just_waveform.JustWaveformPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new LiveKitPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin livekit_client, io.livekit.plugin.LiveKitPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new LocalAuthPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin local_auth_android, io.flutter.plugins.localauth.LocalAuthPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new MapLauncherPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin map_launcher, dev.fluttered.map_launcher.MapLauncherPlugin", t);
    }
    // The media libraries plugin and the media video plugin are separate blocks. If the first
    // fails, the second is still added, so a failure in one package does not hide the other in the
    // log.
    try {
      flutterEngine.getPlugins().add(new MediaKitLibsAndroidVideoPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin media_kit_libs_android_video, com.alexmercerind.media_kit_libs_android_video.MediaKitLibsAndroidVideoPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new MediaKitVideoPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin media_kit_video, com.alexmercerind.media_kit_video.MediaKitVideoPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new NativeDeviceOrientationPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin native_device_orientation, com.github.rmtmckenzie.native_device_orientation.NativeDeviceOrientationPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new OpenFilePlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin open_filex, com.crazecoder.openfile.OpenFilePlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new PackageInfoPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin package_info_plus, dev.fluttercommunity.plus.packageinfo.PackageInfoPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new PathProviderPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin path_provider_android, io.flutter.plugins.pathprovider.PathProviderPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new PermissionHandlerPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin permission_handler_android, com.baseflow.permissionhandler.PermissionHandlerPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new PhotoManagerPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin photo_manager, com.fluttercandies.photo_manager.PhotoManagerPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new FlutterQrPlusPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin qr_code_scanner_plus, net.touchcapture.qr.flutterqrplus.FlutterQrPlusPlugin", t);
    }
    // Two QR plugins are registered one after the other; they sort by package name
    // ("qr_code_scanner_plus" before "qr_image_decoder"). The Java class names have a different
    // order, so insert new entries by the package name shown in the log message.
    try {
      flutterEngine.getPlugins().add(new QrImageDecoderPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin qr_image_decoder, chat.chat99.qr.QrImageDecoderPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new RecordPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin record_android, com.llfbandit.record.RecordPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new ScreenBrightnessAndroidPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin screen_brightness_android, com.aaassseee.screen_brightness_android.ScreenBrightnessAndroidPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new SensorsPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin sensors_plus, dev.fluttercommunity.plus.sensors.SensorsPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new SharePlusPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin share_plus, dev.fluttercommunity.plus.share.SharePlusPlugin", t);
    }
    // As a worked example of the ordering, "share_plus" comes before "shared_preferences_android"
    // because the sixth characters differ and '_' (0x5F) sorts below 'd' (0x64). The same
    // comparison places "sqflite_android" after "sound_mode" ('q' after 'o').
    try {
      flutterEngine.getPlugins().add(new SharedPreferencesPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin shared_preferences_android, io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new SoundModePlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin sound_mode, com.tryingoutsomething.soundmode.sound_mode.SoundModePlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new SqflitePlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin sqflite_android, com.tekartik.sqflite.SqflitePlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new UriToFilePlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin uri_to_file, in.lazymanstudios.uri_to_file.UriToFilePlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new UrlLauncherPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin url_launcher_android, io.flutter.plugins.urllauncher.UrlLauncherPlugin", t);
    }
    // The vibration plugin and the two video plugins follow the same rule: "vibration",
    // "video_compress", "video_player_android" sort by 'b' before 'd', then 'c' before 'p'.
    try {
      flutterEngine.getPlugins().add(new VibrationPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin vibration, com.benjaminabel.vibration.VibrationPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new VideoCompressPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin video_compress, com.example.video_compress.VideoCompressPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new VideoPlayerPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin video_player_android, io.flutter.plugins.videoplayer.VideoPlayerPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new VolumeControllerPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin volume_controller, com.kurenai7968.volume_controller.VolumeControllerPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new WakelockPlusPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin wakelock_plus, dev.fluttercommunity.plus.wakelock.WakelockPlusPlugin", t);
    }
    try {
      flutterEngine.getPlugins().add(new WebViewFlutterPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin webview_flutter_android, io.flutter.plugins.webviewflutter.WebViewFlutterPlugin", t);
    }
    // The last block behaves like the rest. If it fails, the method still returns normally after
    // logging, so a caller cannot tell from the return whether all 57 plugins loaded and has to
    // check the log under the tag above.
    try {
      flutterEngine.getPlugins().add(new YyevaPlayerPlugin());
    } catch (Throwable t) {
      Log.e(TAG, "Error registering plugin yyeva_player, io.openim.yyeva.YyevaPlayerPlugin", t);
    }
  }
}
