/*
 * Wraps the imported speech synthesizer in one process-wide instance that speaks guidance text.
 * getInstance creates the instance on first use. init2 must run before anything is spoken, because
 * it registers the app id, creates the synthesizer with a listener that logs the init result, and
 * applies fixed voice parameters. speak, stop, pause and resume act on that synthesizer and do
 * nothing while it is still null. The enabled flag, set by enable, disable and init2, is checked
 * only by speak.
 */
package com.priratia.svwentrynaviapp.poisendtocar.guidance;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.priratia.svwentrynaviapp.log.Logger;

/**
 * @ClassName: TTSController
 * @Description: 语音引导控制控制类
 */
public class TtsController {
	private String tag = "TTSController";
	/**
	 * Null until init2 runs.
	 */
	private SpeechSynthesizer synthesizer;
	private static TtsController instance;
	/**
	 * Gates only speak; disabling does not stop speech already playing.
	 */
	private boolean enabled = true;

	private Context appContext;
	private InitListener initListener = new InitListener() {

		/**
		 * 初始化监听器
		 */
		@Override
		public void onInit(int code) {
			// A code of 0 is treated as success; any other code is also logged as a failure.
			Logger.logError(tag, "InitListener init() code = " + code);
			if (code != 0) {
				Logger.logError(tag, "初始化失败,错误码：" + code);
			}
		}
	};

	/**
	 * @Description: 语音引导的构造函数
	 */
	private TtsController(Context applicationContext) {
		// Keeps the application context rather than the passed one, so the long-lived instance
		// does not hold a caller's context.
		this.appContext = applicationContext.getApplicationContext();
	}

	/**
	 * @Title: getInstance
	 * @Description: TTS的单例
	 * @Return TtsController
	 */
	public static TtsController getInstance(Context applicationContext) {
		// Only the first call's context is used; later arguments are ignored.
		if (instance == null) {
			instance = new TtsController(applicationContext);
		}
		return instance;
	}

	/**
	 * @Title: init2
	 * @Description: 初始化TTS
	 * @Return void
	 */
	public void init2() {
		// Calling init2 turns speaking back on even after disable.
		enabled = true;
		// 设置你申请的应用appid
		if ("YOUR_DEMO_APPID".equals("YOUR_IFLYTEK_APPID")) {
			throw new IllegalArgumentException("你不应该用Demo中默认KEY,去讯飞官网申请吧!");
		}
		SpeechUtility.createUtility(appContext, "appid=" + "YOUR_IFLYTEK_APPID");
		// Creation happens after the utility is set up with the app id; the init result arrives
		// later through initListener.
		synthesizer = SpeechSynthesizer.createSynthesizer(appContext, initListener);
		configureParameters();
	}

	/**
	 * @Title: speak
	 * @Description: 语音引导的接口
	 * @Param msg 要语音引导的文字或字符串
	 * @Return void
	 */
	public void speak(String msg) {
		// Each call starts a new utterance with a fresh listener whose callbacks only log.
		if (enabled && synthesizer != null) {
			synthesizer.startSpeaking(msg, new SynthesizerListener() {

				/**
				 * 继续播放
				 */
				@Override
				public void onSpeakResumed() {
					Logger.logDebug(tag, "onSpeakResumed");
				}

				/**
				 * 播放进度
				 */
				@Override
				public void onSpeakProgress(int percent, int beginPos, int endPos) {

				}

				/**
				 * 暂停播放
				 */
				@Override
				public void onSpeakPaused() {
					Logger.logDebug(tag, "onSpeakPaused");
				}

				/**
				 * 开始播放
				 */
				@Override
				public void onSpeakBegin() {
					Logger.logDebug(tag, "onSpeakBegin");
				}

				/**
				 * 事件
				 */
				@Override
				public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
					Logger.logDebug(tag, "onEvent:" + arg0 + "," + arg1 + "," + arg2 + "," + arg3);
				}

				/**
				 * 播放完成
				 */
				@Override
				public void onCompleted(SpeechError error) {
					// Completion is logged only when an error is reported.
					if (error != null) {
						Logger.logDebug(tag, "onCompleted:" + error.getErrorDescription());
					}
				}

				/**
				 * 缓冲进度
				 */
				@Override
				public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
					Logger.logDebug(tag, "onBufferProgress:" + percent + "," + beginPos + "," + endPos + "," + info);
				}
			});
		}
	}

	/**
	 * @Title: stop
	 * @Description: 停止
	 * @Return void
	 */
	public void stop() {
		if (synthesizer != null) {
			synthesizer.stopSpeaking();
		}
	}

	/**
	 * @Title: enable
	 * @Description: 可用
	 * @Return void
	 */
	public void enable() {
		enabled = true;
	}

	/**
	 * @Title: disable
	 * @Description: 不可用
	 * @Return void
	 */
	public void disable() {
		enabled = false;
	}

	/**
	 * @Title: isEnabled
	 * @Description: 判断是否可用
	 * @Return boolean
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @Title: pause
	 * @Description: 暂停
	 * @Return void
	 */
	public void pause() {
		if (synthesizer != null) {
			synthesizer.pauseSpeaking();
		}
	}

	/**
	 * @Title: resume
	 * @Description: 继续
	 * @Return void
	 */
	public void resume() {
		if (synthesizer != null) {
			synthesizer.resumeSpeaking();
		}
	}

	/**
	 * @Title: configureParameters
	 * @Description: 配置参数
	 * @Return void
	 */
	private void configureParameters() {
		// The params entry is cleared first so earlier settings do not carry over. Any exception
		// while setting values is logged, and the synthesizer keeps whatever was set before the
		// exception.
		try {
			// 清空参数
			synthesizer.setParameter("params", null);
			// 根据合成引擎设置相应参数
			synthesizer.setParameter("engine_type", "cloud");
			// 设置在线合成发音人
			synthesizer.setParameter("voice_name", "xiaoyan");
			// 设置合成语速
			synthesizer.setParameter("speed", "50");
			// 设置合成音调
			synthesizer.setParameter("pitch", "50");
			// 设置合成音量
			synthesizer.setParameter("volume", "50");
			// 设置播放器音频流类型
			synthesizer.setParameter("stream_type", "3");
			// 设置播放合成音频打断音乐播放
			synthesizer.setParameter("request_audio_focus", "true");

			// 设置音频保存格式和路径
			synthesizer.setParameter("audio_format", "wav");
			// Synthesized audio is also saved as a wav file under the external storage directory.
			synthesizer.setParameter("tts_audio_path", Environment.getExternalStorageDirectory() + "/msc/tts.wav");
		} catch (final Exception e) {
			e.printStackTrace();
			Logger.logError(tag, "Exception :" + e.getMessage());
		}
	}
}
