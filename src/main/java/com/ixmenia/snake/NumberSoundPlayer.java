/*
 * Plays spoken number clips and other raw sound resources one after another through one shared
 * static MediaPlayer. init must run first: it stores the context used to open resources, creates
 * the player and maps each number from 0 to 99 to its raw resource. playSequence starts at index
 * 0, and each clip's SequenceCompletionListener starts the next one, so the chain advances only
 * when a clip completes. release frees the player at once when it is idle; otherwise it sets
 * releasePending, and the listener of the last clip frees the player.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NumberSoundPlayer {

	/**
	 * 用于读取声音资源的上下文
	 */
	private static Context context = null;
	/**
	 * 播放声音
	 */
	private static MediaPlayer player;
	/**
	 * release() 调用时仍在播放，播放结束后再释放
	 */
	private static boolean releasePending = false;
	/**
	 * Maps a number to its clip; init fills it with the keys 0 through 99.
	 */
	private static Map<Integer,Integer> soundIds = new HashMap<Integer,Integer>();

	public static void init(Context context) {
		NumberSoundPlayer.context = context;
		// A player created here may later be released and set to null; playFrom creates a new one
		// when needed.
		player = new MediaPlayer();
		soundIds.put(0,R.raw.sound_number_0);
		soundIds.put(1,R.raw.sound_number_1);
		soundIds.put(2,R.raw.sound_number_2);
		soundIds.put(3,R.raw.sound_number_3);
		soundIds.put(4,R.raw.sound_number_4);
		soundIds.put(5,R.raw.sound_number_5);
		soundIds.put(6,R.raw.sound_number_6);
		soundIds.put(7,R.raw.sound_number_7);
		soundIds.put(8,R.raw.sound_number_8);
		soundIds.put(9,R.raw.sound_number_9);
		
		soundIds.put(10,R.raw.sound_number_10);
		soundIds.put(11,R.raw.sound_number_11);
		soundIds.put(12,R.raw.sound_number_12);
		soundIds.put(13,R.raw.sound_number_13);
		soundIds.put(14,R.raw.sound_number_14);
		soundIds.put(15,R.raw.sound_number_15);
		soundIds.put(16,R.raw.sound_number_16);
		soundIds.put(17,R.raw.sound_number_17);
		soundIds.put(18,R.raw.sound_number_18);
		soundIds.put(19,R.raw.sound_number_19);
		
		soundIds.put(20,R.raw.sound_number_20);
		soundIds.put(21,R.raw.sound_number_21);
		soundIds.put(22,R.raw.sound_number_22);
		soundIds.put(23,R.raw.sound_number_23);
		soundIds.put(24,R.raw.sound_number_24);
		soundIds.put(25,R.raw.sound_number_25);
		soundIds.put(26,R.raw.sound_number_26);
		soundIds.put(27,R.raw.sound_number_27);
		soundIds.put(28,R.raw.sound_number_28);
		soundIds.put(29,R.raw.sound_number_29);
		
		soundIds.put(30,R.raw.sound_number_30);
		soundIds.put(31,R.raw.sound_number_31);
		soundIds.put(32,R.raw.sound_number_32);
		soundIds.put(33,R.raw.sound_number_33);
		soundIds.put(34,R.raw.sound_number_34);
		soundIds.put(35,R.raw.sound_number_35);
		soundIds.put(36,R.raw.sound_number_36);
		soundIds.put(37,R.raw.sound_number_37);
		soundIds.put(38,R.raw.sound_number_38);
		soundIds.put(39,R.raw.sound_number_39);
		
		soundIds.put(40,R.raw.sound_number_40);
		soundIds.put(41,R.raw.sound_number_41);
		soundIds.put(42,R.raw.sound_number_42);
		soundIds.put(43,R.raw.sound_number_43);
		soundIds.put(44,R.raw.sound_number_44);
		soundIds.put(45,R.raw.sound_number_45);
		soundIds.put(46,R.raw.sound_number_46);
		soundIds.put(47,R.raw.sound_number_47);
		soundIds.put(48,R.raw.sound_number_48);
		soundIds.put(49,R.raw.sound_number_49);
		
		soundIds.put(50,R.raw.sound_number_50);
		soundIds.put(51,R.raw.sound_number_51);
		soundIds.put(52,R.raw.sound_number_52);
		soundIds.put(53,R.raw.sound_number_53);
		soundIds.put(54,R.raw.sound_number_54);
		soundIds.put(55,R.raw.sound_number_55);
		soundIds.put(56,R.raw.sound_number_56);
		soundIds.put(57,R.raw.sound_number_57);
		soundIds.put(58,R.raw.sound_number_58);
		soundIds.put(59,R.raw.sound_number_59);
		
		soundIds.put(60,R.raw.sound_number_60);
		soundIds.put(61,R.raw.sound_number_61);
		soundIds.put(62,R.raw.sound_number_62);
		soundIds.put(63,R.raw.sound_number_63);
		soundIds.put(64,R.raw.sound_number_64);
		soundIds.put(65,R.raw.sound_number_65);
		soundIds.put(66,R.raw.sound_number_66);
		soundIds.put(67,R.raw.sound_number_67);
		soundIds.put(68,R.raw.sound_number_68);
		soundIds.put(69,R.raw.sound_number_69);
		
		soundIds.put(70,R.raw.sound_number_70);
		soundIds.put(71,R.raw.sound_number_71);
		soundIds.put(72,R.raw.sound_number_72);
		soundIds.put(73,R.raw.sound_number_73);
		soundIds.put(74,R.raw.sound_number_74);
		soundIds.put(75,R.raw.sound_number_75);
		soundIds.put(76,R.raw.sound_number_76);
		soundIds.put(77,R.raw.sound_number_77);
		soundIds.put(78,R.raw.sound_number_78);
		soundIds.put(79,R.raw.sound_number_79);
		
		soundIds.put(80,R.raw.sound_number_80);
		soundIds.put(81,R.raw.sound_number_81);
		soundIds.put(82,R.raw.sound_number_82);
		soundIds.put(83,R.raw.sound_number_83);
		soundIds.put(84,R.raw.sound_number_84);
		soundIds.put(85,R.raw.sound_number_85);
		soundIds.put(86,R.raw.sound_number_86);
		soundIds.put(87,R.raw.sound_number_87);
		soundIds.put(88,R.raw.sound_number_88);
		soundIds.put(89,R.raw.sound_number_89);
		
		soundIds.put(90,R.raw.sound_number_90);
		soundIds.put(91,R.raw.sound_number_91);
		soundIds.put(92,R.raw.sound_number_92);
		soundIds.put(93,R.raw.sound_number_93);
		soundIds.put(94,R.raw.sound_number_94);
		soundIds.put(95,R.raw.sound_number_95);
		soundIds.put(96,R.raw.sound_number_96);
		soundIds.put(97,R.raw.sound_number_97);
		soundIds.put(98,R.raw.sound_number_98);
		soundIds.put(99,R.raw.sound_number_99);
		
	}
	/**
	 * 释放播放器；正在播放时标记为待释放
	 */
	public static void release() {
		try {
			// If the player is still playing, only releasePending is set. The completion listener of the
			// last sound in the sequence then performs the release.
			if (player != null&&!player.isPlaying()) {
				// Clearing the reference makes the next playFrom create a new player instead of
				// using a released one.
				player.release();
				player = null;
				releasePending = false;
			}else{
				// Also reached when there is no player at all; the flag is then cleared only by a
				// later release that finds an idle player.
				releasePending = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only keys 0 to 99 exist after init; any other index finds no entry, and unboxing the missing
	 * value throws NullPointerException.
	 */
	public static int getSoundResId(int index){
		return soundIds.get(index);
	}
	
	/**
	 * Plays one sound, given as a raw resource id (R.raw.sound_relax, ...); a number to speak
	 * goes through getSoundResId first.
	 */
	public static void playSound(int soundId){
		List<Integer> sounds = new ArrayList<Integer>();
		sounds.add(soundId);
		playSequence(sounds);
	}
	
	/**
	 * 依次播放声音
	 * 
	 * @param soundIds
	 */
	public static void playSequence(List<Integer> soundIds) {
		playFrom(soundIds,0);
	}
	
	/**
	 * 播放指定声音
	 * @param soundIds
	 * @param soundIdIndex
	 */
	private static void playFrom(List<Integer> soundIds,int soundIdIndex){
		// An index past the end ends the sequence without touching the player.
		if(soundIdIndex<soundIds.size()){	
			int soundId = soundIds.get(soundIdIndex);
			AssetFileDescriptor afd = null;
			try {
				if (player == null) {
					player = new MediaPlayer();
				}
				// reset returns the shared player to its idle state, so a new data source can be
				// set even after it has played a clip.
				player.reset();
				// Needs the context stored by init; the id must name a raw resource that
				// openRawResourceFd can open.
				afd = NumberSoundPlayer.context.getResources().openRawResourceFd(soundId);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The listener carries the list and this index so that completion can call
				// playFrom with the next index; for a list of three ids, completions at 0 and 1
				// start 1 and 2, and completion at 2 ends the chain.
				player.setOnCompletionListener(new SequenceCompletionListener(soundIds,soundIdIndex));
				// prepare blocks until the clip is ready, so start can follow directly.
				player.prepare();
				player.start();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The descriptor is closed on both paths, whether setup succeeded or failed.
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Holds one position in a sequence; when that clip completes, it plays the next one or, after
	 * the last, carries out a pending release.
	 */
	public static class SequenceCompletionListener implements OnCompletionListener{

    	private List<Integer> soundIds;
    	private int soundIdIndex = 0;
    	public SequenceCompletionListener(List<Integer> soundIds,int soundIdIndex){
    		this.soundIds = soundIds;
    		this.soundIdIndex = soundIdIndex;
    	}
		@Override
		public void onCompletion(MediaPlayer mp) {
			// At the last sound, a release requested during playback (releasePending) is carried out now.
			if(soundIdIndex+1<soundIds.size()){
				playFrom(soundIds,soundIdIndex+1);
			}else if(releasePending){
				// If the shared player is playing again when this runs, the release is deferred by
				// replacing that clip's listener, so it happens when that clip completes.
				if (player.isPlaying()) {
					player.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							release();
						}
					});
				}else{
					release();
				}
			}
		}
    	
    }
}
