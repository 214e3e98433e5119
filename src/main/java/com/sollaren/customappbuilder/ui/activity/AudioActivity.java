/*
 * Records one mono AAC clip from the microphone, plays it back, and hands the outcome to the
 * calling activity through a result intent. The mode field has four states: record, recording,
 * play and playback. Each tap on the action button runs one transition in its click handler, and
 * setUiMode redraws the screen for the new state. Recorder and player callbacks (completion,
 * error, maximum duration reached) and onPause all call performClick, so every stop goes through
 * that same handler. A shared Handler runs the timer and amplitude-meter loops, and each loop ends
 * on its own once the mode leaves recording or playback. The only finish call is in close, which
 * the Save, Cancel and Done buttons reach.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;
import com.sollaren.customappbuilder.ui.view.AudioAmplitudeMeter;
import com.sollaren.customappbuilder.utilities.LocaleManager;
import com.sollaren.customappbuilder.utilities.PermissionManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.sec.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioActivity extends BaseFragmentActivity implements ISaveWork, ConfirmDialogFragment.Listener
{

    /**
     * Sampling rate in Hz and bit rate in bits per second, handed to the MediaRecorder in
     * startRecording for a single-channel clip.
     */
    private static final int AUDIO_SAMPLING_RATE = 11025;
    private static final int AUDIO_ENCODING_BIT_RATE = 32000;
    /**
     * Milliseconds between timer ticks during recording or playback. At 250 the mm:ss label can
     * trail real time by up to a quarter second.
     */
    private static final int MODE_TIMER_UPDATE_RATE = 250;
    /**
     * Milliseconds between amplitude meter samples.
     */
    private static final int AUDIO_AMPLITUDE_METER_UPDATE_RATE = 100;
    /**
     * Scales the recorder's peak amplitude before it reaches the meter, e.g. a reading of 1000 is
     * drawn as 3000.
     */
    private static final int AUDIO_AMPLITUDE_MULTIPLIER = 3;

    /**
     * States held in mode. RECORD and PLAY are idle. RECORDING and PLAYBACK have a live
     * MediaRecorder or MediaPlayer and a running timer loop.
     */
    private static final int MODE_RECORD = 0;
    private static final int MODE_RECORDING = 1;
    private static final int MODE_PLAY = 2;
    private static final int MODE_PLAYBACK = 3;

    /**
     * Passed to ConfirmDialogFragment so dialogPositive can tell the delete confirmation apart
     * from permission dialogs.
     */
    public static final int DIALOG_ID_AUDIO_DELETE = 1;

    /**
     * Used when the caller sends no max duration extra: 120000 ms, shown as 02:00.
     */
    private static final int MAX_DEFAULT_AUDIO_DURATION = 120000;

    private static final Logger Log = LoggerFactory.getLogger(AudioActivity.class);

    private TextView recordingLabel;
    private AudioAmplitudeMeter audioAmplitudeMeter;
    private TextView timerLabel;
    private SeekBar audioSeekbar;
    private TextView modeLabel;
    private ImageView audioAction;
    private ViewGroup bottomNavBar;
    private Button deleteButton;
    private Button cancelButton;
    private Button doneButton;
    private Button saveButton;
    private ViewGroup meterSeekContainer;

    /**
     * Read by both Handler loops on each tick to decide whether to repost, so changing it is what
     * ends those loops.
     */
    private int mode = MODE_RECORD;
    /**
     * Set once the user deletes a clip that came in through the intent. It is returned only with a
     * cancel result.
     */
    private boolean existingAudioDeleted;
    /**
     * True when the activity started with a positive duration, i.e. a clip already exists. It
     * shows Done instead of Save and is cleared by a delete.
     */
    private boolean editExistingAudio;
    private boolean readOnly;
    /**
     * Path the recorder writes to and the player reads from. After a delete it becomes
     * tempAudioFileName, so a new recording goes to the temp path instead of the one passed in.
     */
    private String audioFileName;
    private String tempAudioFileName;
    private String tempDecryptedAudioFileName;
    /**
     * Length of the current clip in ms. A value of 0 means there is no clip and the screen stays
     * in record mode.
     */
    private int audioDuration;
    private int maxAudioDuration;
    private int green;
    private int red;
    private int darkGray;
    /**
     * startElapsedRealtime marks the run start for computeAudioDuration. lastElapsedRealtime is
     * the previous tick. elapsedRealtimeTotal is the position shown by the timer, which a seek
     * overwrites.
     */
    private long startElapsedRealtime;
    private long lastElapsedRealtime;
    private long elapsedRealtimeTotal;
    /**
     * Created lazily by whichever updater starts first and shared by both loops. Callbacks are
     * never removed, so each loop ends only through its own check.
     */
    private Handler handler;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private PermissionManager permissionManager;

    /**
     * Keys shared with the caller. The same strings name incoming extras, result extras and saved
     * instance state entries.
     */
    public static String AUDIO_FILE_NAME = "audio_file_name";
    public static String TEMP_AUDIO_FILE_NAME = "temp_audio_file_name";
    public static String TEMP_DECRYPTED_AUDIO_FILE_NAME = "temp_decrypted_audio_file_name";
    public static String AUDIO_DURATION = "audio_duration";
    public static String MAX_AUDIO_DURATION = "max_audio_duration";
    public static String EXISTING_AUDIO_DELETED = "existing_audio_deleted";
    public static String READ_ONLY = "read_only";
    public static String EDIT_EXISTING_AUDIO = "edit_existing_audio";
    public static String RESULT = "result";

    /**
     * Values of the RESULT extra. The activity result code itself is RESULT_OK in both cases.
     */
    public static int RESULT_SAVE = 0;
    public static int RESULT_CANCEL = 1;

    /**
     * Always returns the decrypted temp path. On save it adds the recording path, temp path and
     * duration; on cancel it adds the deleted flag. Because the result code is always RESULT_OK,
     * callers must read the RESULT extra to tell save from cancel.
     */
    private void close(int result)
    {
        Intent intent = new Intent();
        intent.putExtra(TEMP_DECRYPTED_AUDIO_FILE_NAME, tempDecryptedAudioFileName);
        if (result == RESULT_SAVE)
        {
            intent.putExtra(TEMP_AUDIO_FILE_NAME, tempAudioFileName);
            intent.putExtra(AUDIO_FILE_NAME, audioFileName);
            intent.putExtra(AUDIO_DURATION, audioDuration);
        }
        else
        {
            intent.putExtra(EXISTING_AUDIO_DELETED, existingAudioDeleted);
        }
        intent.putExtra(RESULT, result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Removes the file at audioFileName if it exists. Runs before each new recording and when a
     * recording fails or is too short. The return value of delete is ignored.
     */
    private void deleteAudioFile()
    {
        File audioFile = new File(audioFileName);
        if (audioFile.exists())
        {
            audioFile.delete();
        }
    }

    /**
     * Skips a null or empty path before touching the file system.
     */
    private void deleteTempDecryptedAudioFile()
    {
        if (!TextUtils.isEmpty(tempDecryptedAudioFileName))
        {
            File tempDecryptedAudioFile = new File(tempDecryptedAudioFileName);
            if (tempDecryptedAudioFile.exists())
            {
                tempDecryptedAudioFile.delete();
            }
        }
    }

    /**
     * Asks for microphone access through PermissionManager. The grant and deny callbacks do
     * nothing, so recording begins only on a later tap, which checks the permission again. Only
     * the permission history is persisted.
     */
    private void requestPermissions()
    {
        permissionManager.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, DataAccess.getInstance().getPermissionHistory(), new PermissionManager.Listener()
        {
            @Override
            public void onGranted(String permission, boolean granted)
            {
            }

            @Override
            public void onDenied(String permission, String contentDescription)
            {
            }

            @Override
            public void savePermissionHistory(Set<String> permissionHistory)
            {
                DataAccess.getInstance().savePermissionHistory(permissionHistory);
            }
        }, R.string.audio_permission_info, false, true);
    }

    /**
     * Sets every widget for the given state, so each state looks the same whatever state came
     * before. Recording and playback hide the bottom bar, leaving the action button as the only
     * control, and keep the screen on. The idle states clear that flag.
     */
    private void setUiMode(int mode)
    {
        if (mode == MODE_RECORD)
        {
            recordingLabel.setVisibility(View.INVISIBLE);
            meterSeekContainer.setVisibility(View.INVISIBLE);
            audioAmplitudeMeter.setVisibility(View.GONE);
            audioSeekbar.setVisibility(View.GONE);
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.setTextColor(darkGray);
            audioAction.setVisibility(View.VISIBLE);
            audioAction.setImageResource(R.drawable.ic_audio_handset_record_96w);
            modeLabel.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.record);

            bottomNavBar.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else if (mode == MODE_RECORDING)
        {
            recordingLabel.setVisibility(View.VISIBLE);
            recordingLabel.setText(R.string.recording);
            meterSeekContainer.setVisibility(View.VISIBLE);
            audioAmplitudeMeter.setVisibility(View.VISIBLE);
            audioSeekbar.setVisibility(View.GONE);
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.setTextColor(green);
            audioAction.setVisibility(View.VISIBLE);
            audioAction.setImageResource(R.drawable.ic_audio_handset_stop_96w);
            modeLabel.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.stop);

            bottomNavBar.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else if (mode == MODE_PLAY)
        {
            recordingLabel.setVisibility(View.INVISIBLE);
            meterSeekContainer.setVisibility(View.INVISIBLE);
            audioAmplitudeMeter.setVisibility(View.GONE);
            audioSeekbar.setVisibility(View.GONE);
            timerLabel.setVisibility(View.VISIBLE);
            // Red marks a clip that reached the limit. Because computeAudioDuration caps at
            // maxAudioDuration, a recording stopped by the limit gives exactly 120000 against a
            // 120000 max and meets the >= test.
            if (audioDuration >= maxAudioDuration)
            {
                timerLabel.setTextColor(red);
            }
            else
            {
                timerLabel.setTextColor(darkGray);
            }
            audioAction.setVisibility(View.VISIBLE);
            audioAction.setImageResource(R.drawable.ic_audio_handset_play_96w);
            modeLabel.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.play);

            bottomNavBar.setVisibility(View.VISIBLE);
            // Read-only mode hides delete. An existing clip shows Done, which returns cancel,
            // while a new clip shows Save.
            deleteButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
            saveButton.setVisibility(editExistingAudio ? View.GONE : View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            doneButton.setVisibility(editExistingAudio ? View.VISIBLE : View.GONE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else if (mode == MODE_PLAYBACK)
        {
            recordingLabel.setVisibility(View.VISIBLE);
            recordingLabel.setText(R.string.playback);
            meterSeekContainer.setVisibility(View.VISIBLE);
            audioAmplitudeMeter.setVisibility(View.GONE);
            audioSeekbar.setVisibility(View.VISIBLE);
            timerLabel.setVisibility(View.VISIBLE);
            timerLabel.setTextColor(darkGray);
            audioAction.setVisibility(View.VISIBLE);
            audioAction.setImageResource(R.drawable.ic_audio_handset_stop_96w);
            modeLabel.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.stop);

            bottomNavBar.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean canSaveWork()
    {
        return false;
    }

    /**
     * A confirmed delete resets to record mode with an empty timer and points audioFileName at the
     * temp path. The file itself is not removed here. When the clip came from the caller, the
     * deletion is only reported through existingAudioDeleted. Other dialog ids belong to
     * PermissionManager.
     */
    @Override
    public void dialogPositive(int dialogId, Object tag)
    {
        if (dialogId == DIALOG_ID_AUDIO_DELETE)
        {
            audioDuration = 0;
            mode = MODE_RECORD;
            setUiMode(mode);
            updateTimerLabel(0, maxAudioDuration);
            audioFileName = tempAudioFileName;

            // Flag the previously existing audio as deleted.
            if (editExistingAudio)
            {
                existingAudioDeleted = editExistingAudio;
            }
            // Cleared so the play state shows Save, not Done, after the next recording.
            editExistingAudio = false;
        }
        else
        {
            permissionManager.dialogPositive(dialogId, tag);
        }
    }

    /**
     * Every negative answer, including one on the delete confirmation, is handed to
     * PermissionManager.
     */
    @Override
    public void dialogNegative(int dialogId, Object tag)
    {
        permissionManager.dialogNegative(dialogId, tag);
    }

    /**
     * A positive answer arrives in dialogPositive with DIALOG_ID_AUDIO_DELETE.
     */
    private void showDeleteConfirmDialog()
    {
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(DIALOG_ID_AUDIO_DELETE, R.string.audio_delete_confirm, R.string.delete, R.string.keep, null);
        confirmDialogFragment.show(fragmentManager, "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment");
    }

    /**
     * Samples the recorder every 100 ms and sends the scaled peak to the meter, reposting only
     * while recording. The loop ends as soon as mediaRecorder is null or the mode changes.
     * getMaxAmplitude returns the peak since its previous call, so each sample covers the last
     * interval.
     */
    private void startAudioAmplitudeMeterUpdater()
    {
        if (handler == null)
        {
            handler = new Handler();
        }

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mediaRecorder != null)
                {
                    int amplitude = mediaRecorder.getMaxAmplitude() * AUDIO_AMPLITUDE_MULTIPLIER;
                    audioAmplitudeMeter.setAmplitude(amplitude);

                    if (mode == MODE_RECORDING)
                    {
                        handler.postDelayed(this, AUDIO_AMPLITUDE_METER_UPDATE_RATE);
                    }
                }
            }
        }, AUDIO_AMPLITUDE_METER_UPDATE_RATE);
    }

    /**
     * Must run after mode is set, because it picks the timer's upper bound from mode:
     * maxAudioDuration while recording, audioDuration during playback. It also sets
     * startElapsedRealtime, which computeAudioDuration later subtracts, so recording must start
     * before this call.
     */
    private void startElapsedTimeUpdater()
    {
        startElapsedRealtime = SystemClock.elapsedRealtime();
        if (handler == null)
        {
            handler = new Handler();
        }

        // Captured once, so the right side of the label stays fixed for this run, e.g. 00:00 /
        // 02:00 when recording with the default max.
        final long currentMaxAudioDuration = mode == MODE_RECORDING ? maxAudioDuration : audioDuration;
        updateTimerLabel(0, currentMaxAudioDuration);
        if (mode == MODE_PLAYBACK)
        {
            updateSeekBar(0, currentMaxAudioDuration);
        }

        lastElapsedRealtime = SystemClock.elapsedRealtime();
        elapsedRealtimeTotal = 0;
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mode == MODE_RECORDING || mode == MODE_PLAYBACK)
                {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Summing deltas instead of subtracting a fixed start lets a seek overwrite
                    // elapsedRealtimeTotal and counting carry on from there. For example, a seek
                    // to 30000 followed by a 250 ms tick shows 30250.
                    long elapsedRealtimeDelta = elapsedRealtime - lastElapsedRealtime;
                    lastElapsedRealtime = elapsedRealtime;
                    elapsedRealtimeTotal += elapsedRealtimeDelta;

                    updateTimerLabel(elapsedRealtimeTotal, currentMaxAudioDuration);
                    if (mode == MODE_PLAYBACK)
                    {
                        updateSeekBar(elapsedRealtimeTotal, currentMaxAudioDuration);
                    }
                    // Reposts only inside the mode check, so leaving recording or playback stops
                    // the loop at its next tick.
                    handler.postDelayed(this, MODE_TIMER_UPDATE_RATE);
                }
            }
        }, MODE_TIMER_UPDATE_RATE);
    }

    /**
     * Creates and starts a MediaPlayer for audioFileName. Completion and errors both call
     * performClick, which in playback mode stops the player and returns to play mode. On failure
     * it shows a message, releases any player and returns false, leaving the mode unchanged.
     */
    private boolean startPlaying()
    {
        try
        {
            mediaPlayer = MediaPlayer.create(this, Uri.parse(audioFileName));
            // MediaPlayer.create returns null rather than throwing when the source cannot be
            // opened, so null is turned into the exception handled below.
            if (mediaPlayer == null)
            {
                throw new IllegalStateException("Medial player is null");
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    audioAction.performClick();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
            {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
                {
                    Log.error("mediaPlayer.OnInfoListener(): what={}, extra={}", what, extra);
                    return true;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
                {
                    Utilities.showMessage(AudioActivity.this, getString(R.string.audio_playback_error));
                    Log.error("mediaPlayer.OnErrorListener(): what={}, extra={}", what, extra);
                    audioAction.performClick();
                    return true;
                }
            });
            mediaPlayer.start();

            return true;
        }
        catch (IllegalStateException ex)
        {
            Utilities.showMessage(this, getString(R.string.audio_playback_error));
            Log.error("startPlaying(): ", ex);
            stopPlaying();

            return false;
        }
    }

    /**
     * Returns true only once the recorder has started; the caller then enters recording mode. Any
     * previous file at audioFileName is deleted first. The recorder is capped at maxAudioDuration,
     * and reaching the cap raises MAX_DURATION_REACHED, which stops recording through
     * performClick.
     */
    private boolean startRecording()
    {
        if (!PermissionManager.checkPermission(this, Manifest.permission.RECORD_AUDIO))
        {
            Utilities.showMessage(this, getString(R.string.microphone_permission_denied));
            Log.error("startRecording(): Microphone permission denied");
            stopRecording();

            return false;
        }

        try
        {
            deleteAudioFile();
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then output file, prepare and start. Reordering raises
            // IllegalStateException, which the catch below reports as a recording error.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setAudioEncodingBitRate(AUDIO_ENCODING_BIT_RATE);
            mediaRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
            mediaRecorder.setOutputFile(audioFileName);
            mediaRecorder.setMaxDuration(maxAudioDuration);
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
            {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int what, int extra)
                {
                    Log.error("mediaRecorder.OnInfoListener(): what={}, extra={}", what, extra);
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    {
                        audioAction.performClick();
                    }
                }
            });
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
            {
                @Override
                public void onError(MediaRecorder mediaRecorder, int what, int extra)
                {
                    Utilities.showMessage(AudioActivity.this, getString(R.string.audio_recording_error));
                    Log.error("mediaRecorder.OnErrorListener(): what={}, extra={}", what, extra);
                    audioAction.performClick();
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();

            return true;
        }
        catch (IllegalStateException | IllegalArgumentException | IOException ex)
        {
            Utilities.showMessage(this, getString(R.string.audio_recording_error));
            Log.error("startRecording(): ", ex);
            stopRecording();

            return false;
        }
    }

    /**
     * The finally block releases and nulls the player even when stop throws, so a player is never
     * reused. Returns false when there was no player or stop failed; the shown callers ignore the
     * value.
     */
    private boolean stopPlaying()
    {
        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.stop();
            }
            catch (IllegalStateException ex)
            {
                Log.error("stopPlaying(): ", ex);
                return false;
            }
            finally
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The finally block resets, releases and nulls the recorder on every path, including the early
     * returns. Returns true only when stop succeeded, which the click handler takes as a usable
     * clip. A missing permission or a failed stop deletes the partial file.
     */
    private boolean stopRecording()
    {
        if (mediaRecorder != null)
        {
            try
            {
                // {@link android.Manifest.permission.RECORD_AUDIO} permission is required here
                if (!PermissionManager.checkPermission(this, Manifest.permission.RECORD_AUDIO))
                {
                    Log.error("stopRecording(): Microphone permission denied");
                    deleteAudioFile();
                    return false;
                }
                mediaRecorder.stop();
            }
            catch (RuntimeException ex)
            {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // e.g. a stop right after start, so the file holds nothing usable.
                Log.error("stopRecording(): Trying to stop recording before anything has been recorded");
                deleteAudioFile();
                return false;
            }
            finally
            {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Both values are milliseconds, so a user drag maps straight to a seekTo position.
     */
    private void updateSeekBar(long elapsedTime, long maxAudioDuration)
    {
        audioSeekbar.setProgress((int) elapsedTime);
        audioSeekbar.setMax((int) maxAudioDuration);
    }

    /**
     * Integer division drops fractions of a second, e.g. 125900 ms becomes 125 s and shows 02:05.
     * Locale.US keeps plain ASCII digits whatever the app locale is.
     */
    private void updateTimerLabel(long elapsedTime, long maxAudioDuration)
    {
        long elapsedMinutes = (elapsedTime / 1000) / 60;
        long elapsedSeconds = (elapsedTime / 1000) % 60;
        long maxMinutes = (maxAudioDuration / 1000) / 60;
        long maxSeconds = (maxAudioDuration / 1000) % 60;
        String timer = String.format(Locale.US, "%02d:%02d / %02d:%02d", elapsedMinutes, elapsedSeconds, maxMinutes, maxSeconds);
        timerLabel.setText(timer);
    }

    /* ***************************** *
     * Life cycle
     * ***************************** */

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Reapplies the user's chosen culture after a configuration change.
        super.onConfigurationChanged(newConfig);
        LocaleManager.setLocale(this, DataAccess.getInstance().getSelectedCulture());
    }

    /**
     * Back is swallowed, so the activity leaves only through Save, Cancel or Done, each of which
     * returns a result through close.
     */
    @Override
    public void onBackPressed()
    {
        // Do nothing...
    }

    /**
     * Reads paths and flags from the intent, then restores saved state if the activity is being
     * recreated. A positive duration means a clip exists, so the screen starts in play mode. Views
     * are bound and listeners attached before the first setUiMode call and the permission request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_audio);

        Intent intent = getIntent();
        audioFileName = intent.getStringExtra(AUDIO_FILE_NAME);
        tempDecryptedAudioFileName = intent.getStringExtra(TEMP_DECRYPTED_AUDIO_FILE_NAME);
        tempAudioFileName = intent.getStringExtra(TEMP_AUDIO_FILE_NAME);
        readOnly = intent.getBooleanExtra(READ_ONLY, false);
        // On recreation the saved path and flags override the intent, because a delete may have
        // switched audioFileName to the temp path.
        if (savedInstanceState != null)
        {
            audioDuration = savedInstanceState.getInt(AUDIO_DURATION, 0);
            if (audioDuration > 0)
            {
                mode = MODE_PLAY;
                editExistingAudio = savedInstanceState.getBoolean(EDIT_EXISTING_AUDIO, false);
            }
            existingAudioDeleted = savedInstanceState.getBoolean(EXISTING_AUDIO_DELETED, false);
            audioFileName = savedInstanceState.getString(AUDIO_FILE_NAME);
        }
        else
        {
            audioDuration = intent.getIntExtra(AUDIO_DURATION, 0);
            if (audioDuration > 0)
            {
                mode = MODE_PLAY;
                // A duration from the caller means an existing clip is being reviewed or edited.
                editExistingAudio = true;
            }
        }
        // Always read from the intent, because onSaveInstanceState does not store it.
        maxAudioDuration = intent.getIntExtra(MAX_AUDIO_DURATION, MAX_DEFAULT_AUDIO_DURATION);
        Log.debug("Audio amplitude multiplier={}", AUDIO_AMPLITUDE_MULTIPLIER);

        Resources r = getResources();
        darkGray = r.getColor(R.color.black_65);
        green = r.getColor(R.color.audio_green);
        red = r.getColor(R.color.audio_red);

        recordingLabel = findViewById(R.id.audio_label_recording);
        audioAmplitudeMeter = findViewById(R.id.audio_amplitude_meter);
        timerLabel = findViewById(R.id.audio_label_timer);
        audioSeekbar = findViewById(R.id.audio_seekbar);
        audioAction = findViewById(R.id.audio_button_action);
        modeLabel = findViewById(R.id.audio_label_mode);
        bottomNavBar = findViewById(R.id.audio_bottom_nav_bar);
        deleteButton = findViewById(R.id.audio_button_delete);
        saveButton = findViewById(R.id.audio_button_save);
        cancelButton = findViewById(R.id.audio_button_cancel);
        doneButton = findViewById(R.id.audio_button_done);
        meterSeekContainer = findViewById(R.id.audio_meter_seek_container);

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDeleteConfirmDialog();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                close(RESULT_SAVE);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                close(RESULT_CANCEL);
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                close(RESULT_CANCEL);
            }
        });

        // The state machine: each tap moves to the next mode. RECORD starts recording or asks for
        // permission. RECORDING stops and keeps or discards the clip. PLAY starts playback, and
        // PLAYBACK stops it.
        audioAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mode == MODE_RECORD)
                {
                    // Microphone permission is required here
                    if (!PermissionManager.checkPermission(AudioActivity.this, Manifest.permission.RECORD_AUDIO))
                    {
                        requestPermissions();
                    }
                    else if (startRecording())
                    {
                        mode = MODE_RECORDING;
                        setUiMode(mode);
                        startElapsedTimeUpdater();
                        startAudioAmplitudeMeterUpdater();
                    }
                }
                else if (mode == MODE_RECORDING)
                {
                    if (stopRecording())
                    {
                        // Wall time since startElapsedTimeUpdater, capped at the max. For example,
                        // stopping 45300 ms after start gives 45300 and a label of 00:00 / 00:45.
                        audioDuration = computeAudioDuration();
                        // Clips under one second are dropped and their file removed, e.g. two taps
                        // 400 ms apart.
                        if (audioDuration >= 1000)
                        {
                            mode = MODE_PLAY;
                            setUiMode(mode);
                            updateTimerLabel(0, audioDuration);
                            if (Utilities.isFeaturePhone())
                            {
                                saveButton.requestFocus();
                            }
                        }
                        else
                        {
                            Log.error("audioAction.OnClickListener(): Audio duration {} is less than 1 second - discarding", audioDuration);
                            mode = MODE_RECORD;
                            audioDuration = 0;
                            setUiMode(mode);
                            deleteAudioFile();
                        }
                    }
                    else
                    {
                        // Stop failed, so nothing is kept and the screen returns to record mode.
                        mode = MODE_RECORD;
                        audioDuration = 0;
                        setUiMode(mode);
                    }
                }
                else if (mode == MODE_PLAY)
                {
                    if (startPlaying())
                    {
                        mode = MODE_PLAYBACK;
                        setUiMode(mode);
                        startElapsedTimeUpdater();
                    }
                }
                else if (mode == MODE_PLAYBACK)
                {
                    // Reached by a tap, completion, an error or onPause. The label resets to 00:00
                    // over the full clip length.
                    stopPlaying();
                    mode = MODE_PLAY;
                    setUiMode(mode);
                    updateTimerLabel(0, audioDuration);
                }
            }
        });

        // Only user drags during playback seek. Updates made by the timer loop arrive with byUser
        // false and are ignored, so ticks never trigger a seek. The timer total moves to the same
        // position so the label follows the seek.
        audioSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser)
            {
                if (byUser && mode == MODE_PLAYBACK)
                {
                    if (mediaPlayer != null)
                    {
                        elapsedRealtimeTotal = progress;
                        mediaPlayer.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // The timer shows the clip length in play mode or the max in record mode, e.g. 00:00 /
        // 02:00 by default.
        setUiMode(mode);
        updateTimerLabel(0, audioDuration > 0 ? audioDuration : maxAudioDuration);
        // Dialog answers for this manager arrive through dialogPositive and dialogNegative, and
        // permission results through onRequestPermissionsResult.
        permissionManager = new PermissionManager(this, null);
        requestPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stop any recording or playback in progress
        if ((mode == MODE_RECORDING || mode == MODE_PLAYBACK))
        {
            // Stopping through performClick keeps mode consistent with the media objects. A
            // recording cut off here is kept or dropped by the same one-second rule.
            audioAction.performClick();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores only values that change while the screen is in use. maxAudioDuration, readOnly
        // and the temp paths are read from the intent again in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt(AUDIO_DURATION, audioDuration);
        outState.putBoolean(EXISTING_AUDIO_DELETED, existingAudioDeleted);
        outState.putString(AUDIO_FILE_NAME, audioFileName);
        outState.putBoolean(EDIT_EXISTING_AUDIO, editExistingAudio);
    }


    /* ***************************** *
     * Helper methods
     * ***************************** */

    private int computeAudioDuration()
    {
        // Counts from startElapsedRealtime and is capped at maxAudioDuration, where the recorder
        // also stops. With a start at 10000, a stop at 130500 and a 120000 max, the raw 120500
        // becomes 120000.
        long elapsedRealtime = SystemClock.elapsedRealtime() - startElapsedRealtime;
        return Math.min((int) elapsedRealtime, maxAudioDuration);
    }

}
