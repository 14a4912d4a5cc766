/*
 * Main screen of an audio tool that shows the current input and its format. It can play that input
 * through one MediaPlayer, play a processed version through a decoding thread, export a processed
 * WAV file on a second thread, and play the exported file through another MediaPlayer. The speed
 * and pitch factors start from saved preferences and are handed over each time a worker thread
 * starts. State is shared through static fields of AudioTools, such as the format, the thread
 * handles and the pause flag. Workers report back through AudioEventListener events, which are
 * applied to the views on the UI thread. onCreate wires everything and adds entries to static
 * listener lists, and onDestroy removes them again.
 */
package com.weldalia.ts;

import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.audio.core.AgreementClickListener;
import app.audio.AudioEvent;
import app.audio.AudioEventListener;
import app.audio.AudioTools;
import app.audio.core.CancelClickListener;
import app.audio.core.DefaultClickListener;
import app.audio.FolderFragment;
import app.audio.core.FolderListener;
import app.audio.core.InputPagerAdapter;
import app.audio.core.InputTabListener;
import app.audio.core.ParametersTabListener;
import app.audio.PitchFragment;
import app.audio.core.PitchListener;
import app.audio.PlaybackDecoder;
import app.audio.core.PrivacyClickListener;
import app.audio.core.RateClickListener;
import app.audio.RecordFragment;
import app.audio.core.RecordListener;
import app.audio.core.SaveClickListener;
import app.audio.TabPagerAdapter;
import app.audio.TimeStretchFragment;
import app.audio.core.TimeStretchListener;
import app.audio.core.UrlClickListener;
import app.audio.WavExportTask;
import app.common.util.prefs.SettingsUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for all six floating buttons; onClick chooses the action from the
 * view id, so every button registered in onCreate ends up in one switch.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";

    /**
     * Either a path containing a slash, which is played and checked on the file system, or a bare
     * name, which is opened from the app's assets; onCreate starts it at the bundled default.
     */
    public String inputFileName;
    public TextView     inputFileView, audioFormatView, outputFileView ;

    public FloatingActionButton playButton1, stopButton1, processPlayButton, processFileButton, playButton2, stopButton2;
    /**
     * Percent values read from preferences, 100 when nothing is stored; copied into AudioTools
     * static fields or passed to WavExportTask at the moment a worker starts.
     */
    public int stretchFactor, pitchFactor ;
    public ViewPager viewPagerInput;
    public InputPagerAdapter inputPagerAdapter;

    public ViewPager viewPagerParameters;
    public TabPagerAdapter parametersPagerAdapter;

    /**
     * mediaPlayer1 plays the input and mediaPlayer2 the exported file; null means no player
     * exists, and each player is released and set back to null on stop, completion or load
     * failure.
     */
    public MediaPlayer mediaPlayer1, mediaPlayer2;
    /**
     * Set in onCreate to filesDirectory followed by the default input name, then joined under the
     * external storage root and outputFolder to form the export path.
     */
    public String outputFileName = null ;
    public String outputFolder ;
    public String recordFolder ;
    public String filesDirectory = "" ;

    // Entries of the static listener lists, removed again in onDestroy
    public AudioEventListener listenerAudioTools;
    public FolderListener folderListener;
    public RecordListener recordListener;
    public TimeStretchListener stretchListener;
    public PitchListener pitchListener;

    @Override  // View.OnClickListener
    public void onClick(View v) {

        switch (v.getId()) {
            case (R.id.fabPlay1):

                // A player that exists but is not playing is a paused one, so skipping both
                // branches falls through to start() and resumes it from where it stopped.
                if (mediaPlayer1 != null) {
                    if (mediaPlayer1.isPlaying()) {
                        mediaPlayer1.pause();
                        playButton1.setImageResource(R.drawable.ic_media_play);
                        return;
                    }
                }
                else {
                    try {
                        // A new player is built only when none exists; prepare() is synchronous,
                        // so it blocks until the source is readable or throws into the catch
                        // below.
                        mediaPlayer1 = new MediaPlayer();
                        // A name without a slash refers to a bundled asset
                        if(inputFileName.contains("/")){
                            mediaPlayer1.setDataSource(inputFileName);
                        } else {
                            // setDataSource takes the offset and length of the asset inside the
                            // app package, and try-with-resources closes the descriptor once the
                            // source is set.
                            try (AssetFileDescriptor afd1 = getAssets().openFd(inputFileName)) {
                                mediaPlayer1.setDataSource(afd1.getFileDescriptor(), afd1.getStartOffset(), afd1.getLength());
                            }
                        }
                        mediaPlayer1.prepare();

                        // On completion the player is released and nulled, so the next press of
                        // play builds a fresh player rather than restarting a finished one.
                        mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener( ) {
                            public void onCompletion( MediaPlayer mPlayer) {
                                Log.d(TAG, "---------------------------onCompletion mPlayer1") ;
                                mediaPlayer1.stop();
                                mediaPlayer1.release();
                                mediaPlayer1 = null;
                                playButton1.setImageResource(R.drawable.ic_media_play);
                            }
                        });

                    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                        // A file that cannot be played leaves no player behind
                        e.printStackTrace();
                        mediaPlayer1.release();
                        mediaPlayer1 = null;
                        Toast.makeText(MainActivity.this, R.string.error_loading_data, Toast.LENGTH_SHORT).show();
                        // break skips start() below because the player has just been released.
                        break;
                    }
                }

                // Reached for a newly prepared player or a paused one; the icon then turns to
                // pause so the next press takes the pause branch.
                mediaPlayer1.start();
                playButton1.setImageResource(R.drawable.ic_media_pause);
                break;

            case (R.id.fabStop1):

                // Stop does nothing when no input player exists; otherwise the player is released,
                // so a later play starts from the beginning.
                if (mediaPlayer1 != null) {
                    mediaPlayer1.stop();
                    mediaPlayer1.release();
                    mediaPlayer1 = null ;
                    playButton1.setImageResource(R.drawable.ic_media_play);
                }
                break;

            case (R.id.fabProcessWithPlay):

                // Both processing buttons refuse input whose AudioTools.mimeType starts with
                // video/mp4v-es, the same type string showInputFormat displays.
                if (AudioTools.mimeType.startsWith("video/mp4v-es")) {
                    Toast.makeText(MainActivity.this, "Current format does not support !", Toast.LENGTH_LONG).show();
                    break;
                }
                File file = new File(inputFileName);
                // The bundled default name has no file on disk, so it alone is exempted from the
                // existence check; any other name must be an existing file.
                if (!file.exists() && inputFileName.compareTo("inp8khzmono.wav") != 0 ){
                    Toast.makeText(MainActivity.this, "Audio file does not exist: " +inputFileName, Toast.LENGTH_SHORT).show() ;
                    break;
                }

                // Decoding is in progress
                if (AudioTools.isPlaying()) {
                    // While a decode is running, this button only pauses or resumes the AudioTrack
                    // and starts no second thread. A true playbackPaused leads to resuming the
                    // track and clearing the flag. A false one pauses it and sets the flag.
                    if (AudioTools.playbackPaused) {
                        // With no AudioTrack yet, the flag is left as it was and only the icon
                        // changes.
                        if (AudioTools.audioTrack != null) {
                            AudioTools.playbackPaused = false;
                            AudioTools.audioTrack.play();
                        }
                        processPlayButton.setImageResource(R.drawable.ic_media_pause);
                    }
                    else{
                        if (AudioTools.audioTrack != null) {
                            AudioTools.playbackPaused = true;
                            AudioTools.audioTrack.pause();
                        }
                        processPlayButton.setImageResource(R.drawable.ic_media_play_process);
                    }
                    break;
                }
                // Start decoding to Audio Track
                processPlayButton.setImageResource(R.drawable.ic_media_pause);
                // The output stop button is enabled here so processed playback can be stopped even
                // before any export has run.
                stopButton2.setEnabled(true);
                Log.d("AudioTools", "=================decoderMpegWithTS: START ! ================") ;
                // PlaybackDecoder is given only the input name and the activity, so the factors
                // reach the decoder through these static fields and must be set before start().
                AudioTools.speedFactor = stretchFactor ;
                AudioTools.pitchPercent = pitchFactor ;
                AudioTools.playThread = new Thread( new PlaybackDecoder(inputFileName, MainActivity.this));
                AudioTools.playThread.setName("decoderThread");
                // A daemon thread does not keep the process alive; the reference stays in
                // AudioTools.playThread so fabStop2 can interrupt it.
                AudioTools.playThread.setDaemon(true);
                AudioTools.playThread.start();

                // Logged as soon as the thread has started; the decode itself goes on in the
                // background.
                Log.d(TAG, "+++++++++++++++++++++++++ decoderMpegPlayWithTS - is finished");
                break ;

            case (R.id.fabProcessToFile):

                if (AudioTools.mimeType.startsWith("video/mp4v-es")) {
                    Toast.makeText(MainActivity.this, "Current format does not support !", Toast.LENGTH_LONG).show();
                    break;
                }
                file = new File(inputFileName);
                if (!file.exists() && inputFileName.compareTo("inp8khzmono.wav") != 0){
                    Toast.makeText(MainActivity.this, "Audio file does not exist: " + inputFileName, Toast.LENGTH_SHORT).show() ;
                    break;
                }
                // An export starts only when write-storage and record-audio are both granted; if
                // either is missing, both are requested together.
                int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                boolean permissionOk =  permissionCheck1 == PackageManager.PERMISSION_GRANTED && permissionCheck2 == PackageManager.PERMISSION_GRANTED ;

                if (!permissionOk ) {
                    String[] permissions =  { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    // Request code 1. The rest of this click is abandoned.
                    ActivityCompat.requestPermissions(MainActivity.this, permissions, 1);
                    break;
                }

                // Detect encoder thread is running
                if (AudioTools.outputThread != null && AudioTools.outputThread.isAlive()) {
                    AudioTools.outputThread.interrupt();
                    processFileButton.setImageResource(R.drawable.ic_sync);
                    break;
                }

                // Start thread which do decoding to WAV file and save it
                processFileButton.setImageResource(R.drawable.ic_media_stop);
                // Example: with outputFolder Vectors_Output the file is the external storage root,
                // then Vectors_Output, then outputFileName, which itself begins with
                // filesDirectory.
                File outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),  outputFolder +"/"+outputFileName);
                // mkdirs() also returns false when the folder already exists, so isDirectory()
                // tells an existing folder apart from a folder that could not be created.
                if (!outputFile.getParentFile().mkdirs() && !outputFile.getParentFile().isDirectory()) {
                    Toast.makeText(getApplicationContext(), "File outputfile.wav could not be created", Toast.LENGTH_LONG).show();
                    break;
                }
                // Unlike playback, the export receives the factors and the output file directly in
                // its constructor.
                AudioTools.outputThread = new Thread( new WavExportTask(stretchFactor, pitchFactor, MainActivity.this, inputFileName, outputFile, true) );

                AudioTools.outputThread.setName("decoderThread");
                AudioTools.outputThread.setDaemon(true);
                AudioTools.outputThread.start() ;

                // Any output player left from before is stopped and released as the new export
                // starts on the same path, and its play button is not reset here.
                if (mediaPlayer2 != null) {
                    mediaPlayer2.stop();
                    mediaPlayer2.release();
                    mediaPlayer2 = null;
                }
                break ;

            case (R.id.fabPlay2):
                String audioFilePath;

                // Same pause and resume pattern as the input player: a non-null player that is not
                // playing falls through to start().
                if (mediaPlayer2 != null) {
                    if (mediaPlayer2.isPlaying()) {
                        mediaPlayer2.pause();
                        playButton2.setImageResource(R.drawable.ic_media_play);
                        return;
                    }
                } else {

                    // The same path the export writes to; play is refused with a toast while that
                    // file is not present.
                    outputFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + outputFolder + "/" + outputFileName);
                    if ( !outputFile.exists() ) {
                        Toast.makeText(MainActivity.this, "Audio file does not exist", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    audioFilePath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + outputFolder + "/" + outputFileName;

                    try {
                        // Unlike the input player, the output is always read from a file path,
                        // never from the assets.
                        mediaPlayer2 = new MediaPlayer();
                        mediaPlayer2.setDataSource(audioFilePath);
                        mediaPlayer2.prepare();

                        mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener( ) {
                            public void onCompletion( MediaPlayer mPlayer) {
                                Log.d(TAG, "---------------------------onCompletion mPlayer2") ;
                                mediaPlayer2.stop();
                                mediaPlayer2.release();
                                mediaPlayer2 = null;
                                playButton2.setImageResource(R.drawable.ic_media_play);
                            }
                        });
                    } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                        Log.e(TAG, "prepare() failed");
                        e.printStackTrace();
                        mediaPlayer2.release();
                        mediaPlayer2 = null;
                        Toast.makeText(MainActivity.this, R.string.error_loading_data, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                mediaPlayer2.start();
                playButton2.setImageResource(R.drawable.ic_media_pause);
                break;

            case (R.id.fabStop2):
                // fabStop2 stops both kinds of output: a running decode thread is interrupted and
                // the process icon reset, then any output player is released.
                if (AudioTools.isPlaying()) {
                    if (AudioTools.playThread != null && AudioTools.playThread.isAlive()) {
                        AudioTools.playThread.interrupt();
                    }
                    processPlayButton.setImageResource(R.drawable.ic_media_play_process);
                }

                if (mediaPlayer2 != null) {
                    mediaPlayer2.stop();
                    mediaPlayer2.release();
                    mediaPlayer2 = null ;
                    playButton2.setImageResource(R.drawable.ic_media_play);
                }
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set first, since every findViewById below reads from it.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.about_title);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorText));
        setSupportActionBar(toolbar);

        viewPagerInput = findViewById(R.id.viewPagerInput);

        TabLayout tabLayoutInput = findViewById(R.id.tabLayout);
        tabLayoutInput.setTabTextColors( getResources().getColor(R.color.colorHeaderText), getResources().getColor(R.color.colorHeaderText) );
        tabLayoutInput.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager builds the tabs from the pager's adapter, and the page-change
        // listener added below keeps the selected tab in step with swipes.
        tabLayoutInput.setupWithViewPager(viewPagerInput);

        // Both pagers use the same support fragment manager; the input pager and the parameter
        // pager each get their own adapter and tab listener.
        inputPagerAdapter = new InputPagerAdapter(this, getSupportFragmentManager());
        viewPagerInput.setAdapter(inputPagerAdapter);
        viewPagerInput.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener( tabLayoutInput ));

        InputTabListener inputTabListener = new InputTabListener( MainActivity.this);
        tabLayoutInput.addOnTabSelectedListener( inputTabListener );

        folderListener = new FolderListener( MainActivity.this);
        // The static listener lists of the fragments are appended to on each onCreate, and
        // onDestroy removes this activity's entries.
        FolderFragment.listeners.add( folderListener );

        recordListener = new RecordListener( MainActivity.this);
        RecordFragment.listeners.add( recordListener );

        viewPagerParameters = findViewById(R.id.viewPagerParameters);

        TabLayout tabLayoutParameters = findViewById(R.id.tabLayoutParameters);
        tabLayoutParameters.setTabTextColors( getResources().getColor(R.color.colorHeaderText), getResources().getColor(R.color.colorHeaderText) );
        tabLayoutParameters.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayoutParameters.setupWithViewPager(viewPagerParameters);

        parametersPagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());
        viewPagerParameters.setAdapter(parametersPagerAdapter);
        viewPagerParameters.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener( tabLayoutParameters ));

        ParametersTabListener parametersTabListener = new ParametersTabListener( MainActivity.this);
        tabLayoutParameters.addOnTabSelectedListener( parametersTabListener );

        stretchListener = new TimeStretchListener( MainActivity.this);
        TimeStretchFragment.listeners.add( stretchListener );

        pitchListener = new PitchListener( MainActivity.this);
        PitchFragment.listeners.add( pitchListener );

        // Both factors fall back to 100 when no preference has been stored.
        stretchFactor = SettingsUtils.getPreferences( this ).getInt("stretch_factor_Id", 100);
        pitchFactor   = SettingsUtils.getPreferences( this ).getInt("pitch_factor_Id", 100);

        // Both native libraries are loaded here, before any native method of the app can be called
        // from this screen.
        System.loadLibrary("audistretch");
        System.loadLibrary("pitchshift");
        // Default format values, set together with the default input name before loadAudioSource runs.
        AudioTools.sampleRate = 8000 ;
        AudioTools.channelCount = 1 ;
        inputFileName = "inp8khzmono.wav" ;
        // A missing preference falls back to Vectors_Output, while an empty stored value skips the
        // folder creation below.
        outputFolder = SettingsUtils.getPreferences(this).getString("output_folder_", "Vectors_Output");
        filesDirectory = SettingsUtils.getFilesDirectory(this);
        outputFileName  =  filesDirectory + "inp8khzmono.wav";

        if (!outputFolder.isEmpty()) {
            File packageDir = new File(Environment.getExternalStorageDirectory() + File.separator + outputFolder);
            // A path that does not exist is never a directory, so !exists() decides this test;
            // mkdirs() also creates any missing parent folders.
            if (!packageDir.exists() && !packageDir.isDirectory()) {
                boolean folderCreated = packageDir.mkdirs();
                if (folderCreated)Log.d(TAG,"Output directory has been created");
                else              Log.d(TAG,"Unable to create Output directory !");
            } else                Log.d(TAG,"Output directory already exists");
        }

        recordFolder = SettingsUtils.getPreferences( this ).getString("record_folder_", "Vectors_Record");
        // Same handling as the output folder, with Vectors_Record as the fallback.
        if (!recordFolder.isEmpty()) {
            File packageDir = new File(Environment.getExternalStorageDirectory() + File.separator + recordFolder);
            if (!packageDir.exists() && !packageDir.isDirectory()) {
                boolean folderCreated = packageDir.mkdirs();
                if (folderCreated) Log.d(TAG, "Record directory has been created");
                else Log.d(TAG, "Unable to create Record directory !");
            } else Log.d(TAG, "Record directory already exists");
        }

        inputFileView = findViewById(R.id.textViewInputFile);
        inputFileView.setText("INP: " + inputFileName);

        audioFormatView = findViewById(R.id.textViewAudioFormat);
        // Reads the default input's format now, so the Format line is filled before the user
        // chooses anything.
        showInputFormat();

        outputFileView = findViewById(R.id.textViewOutputFile);
        outputFileView.setText("OUT: ");

        playButton1 = findViewById(R.id.fabPlay1);
        playButton1.setOnClickListener(this);
        stopButton1 = findViewById(R.id.fabStop1);
        stopButton1.setOnClickListener(this);
        processPlayButton = findViewById(R.id.fabProcessWithPlay);
        processPlayButton.setOnClickListener(this);

        processFileButton = findViewById(R.id.fabProcessToFile);
        processFileButton.setOnClickListener(this);
        playButton2 = findViewById(R.id.fabPlay2);
        playButton2.setOnClickListener(this);
        // The output play and stop buttons start disabled; the export's finished event enables
        // both, and starting processed playback enables the stop button.
        playButton2.setEnabled(false);
        stopButton2 = findViewById(R.id.fabStop2);
        stopButton2.setOnClickListener(this);
        stopButton2.setEnabled(false);

        // Views are touched only inside runOnUiThread, so events can arrive from any thread; the
        // event parameter is final so the Runnable can read it.
        listenerAudioTools = new AudioEventListener()
        {
            @Override
            public void onEvent( final AudioEvent event )
            {
                Log.d(TAG, "============== AudioTools onEvent: finished");
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch( event ) {
                            case DecoderPlayNC_getTimePosition:
                                long durationUs = AudioTools.durationUs;
                                // Same split as showInputFormat, applied to the total duration and
                                // to AudioTools.seekPosition; for example, a position of
                                // 65,000,000 us gives seconds 5, minutes 1 and hours 0, shown as
                                // 00:01:05.
                                int seconds = (int) (durationUs / (1000000)) % 60;
                                int minutes = (int) (durationUs / (1000000 * 60)) % 60;
                                int hours = (int) (durationUs / 3600000L);

                                String durationText = String.format("%02d:%02d:%02d", Math.abs(hours /1000), Math.abs(minutes), Math.abs(seconds));
                                long positionUs = AudioTools.seekPosition;
                                int seconds_ = (int) (positionUs / (1000000)) % 60;
                                int minutes_ = (int) (positionUs / (1000000 * 60)) % 60;
                                int hours_ = (int) (positionUs / 3600000L);

                                String positionText = String.format("%02d:%02d:%02d", Math.abs(hours_ /1000), Math.abs(minutes_), Math.abs(seconds_));
                                outputFileView.setText("PLAY: " + positionText + " / " + durationText);
                                break;

                            // Recording progress rewrites the Format line with the recording's
                            // type, rate, channels and elapsed time, and leaves the output line as
                            // it is.
                            case AudioRecorder_getTimePosition:
                                positionUs = AudioTools.getRecordTimeUs();
                                seconds_ = (int) (positionUs / (1000000)) % 60;
                                minutes_ = (int) (positionUs / (1000000 * 60)) % 60;
                                hours_ = (int) (positionUs / 3600000L);
                                positionText = String.format("%02d:%02d:%02d", Math.abs(hours_ /1000), Math.abs(minutes_), Math.abs(seconds_));
                                audioFormatView.setText("Format: " + AudioTools.mimeType + ", " +
                                        AudioTools.recordSampleRate + " Hz, " +
                                        AudioTools.recordChannels + " ch, time: " + positionText) ;
                                break;

                            case DecoderNCToWavFile_isRun:
                                // Shown each time the export reports progress, using the percent
                                // stored in AudioTools.exportPercent.
                                outputFileView.setText("OUT: " + AudioTools.exportPercent + " % is completed");
                                break;

                            case DecoderNCToWavFile_isFinished:
                                // Export done: the sync icon returns and both output buttons are
                                // enabled, since the output file now exists.
                                processFileButton.setImageResource(R.drawable.ic_sync);
                                playButton2.setImageResource(R.drawable.ic_media_play);
                                playButton2.setEnabled(true);
                                stopButton2.setEnabled(true);

                                String audioFilePath =  Environment.getExternalStorageDirectory().getAbsolutePath() +
                                        "/" + outputFolder + "/" + outputFileName;
                                outputFileView.setText("OUT: " + audioFilePath);
                                break;

                            case DecoderPlayNC_isFinished:
                                // Processed playback ended, so the button goes back to its start
                                // icon and the next press starts a new decode.
                                processPlayButton.setImageResource(R.drawable.ic_media_play_process);
                                break;
                            case DecoderPlay_isFinished:
                                // The export could not read its input
                                processFileButton.setImageResource(R.drawable.ic_sync);
                                Toast.makeText(MainActivity.this, R.string.error_loading_data, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }) ;
            }
        };
        // This listener is registered on every onCreate, and onDestroy removes it.
        AudioTools.listeners.add( listenerAudioTools );
    }

    @Override
    protected void onDestroy() {
        // Each entry added in onCreate is removed, so the static lists keep no reference to this
        // destroyed activity and do not notify it; super.onDestroy runs last.
        AudioTools.listeners.remove( listenerAudioTools );
        FolderFragment.listeners.remove( folderListener );
        RecordFragment.listeners.remove( recordListener );
        TimeStretchFragment.listeners.remove( stretchListener );
        PitchFragment.listeners.remove( pitchListener );
        super.onDestroy();
    }

    /** Reads the input's format and shows it in the Format line; also used for a picked file. */
    public void showInputFormat() {
        // Called first so the AudioTools fields read below belong to the current inputFileName.
        AudioTools.loadAudioSource(MainActivity.this, inputFileName );
        long durationUs = AudioTools.durationUs;
        // Example: durationUs 3,725,000,000 gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and
        // hours 1034 / 1000 = 1, so the text reads 01:02:05.
        int seconds = (int) (durationUs / (1000000)) % 60;
        int minutes = (int) (durationUs / (1000000 * 60)) % 60;
        // divided by 1000 once more below, giving whole hours
        int hours = (int) (durationUs / 3600000L);
        String durationText = String.format("%02d:%02d:%02d", Math.abs(hours /1000), Math.abs(minutes), Math.abs(seconds));

        audioFormatView.setText("Format: " + AudioTools.mimeType + ", " +
                AudioTools.sampleRate + " Hz, " +
                AudioTools.channelCount + " ch, time: " + durationText) ;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog dialog = null;
        Log.d(TAG, "onOptionsItemSelected, item.getItemId(): " + item.getItemId() );

        // Handled items break out of the switch and reach return true at the end; any other item
        // goes to the superclass.
        switch(item.getItemId()) {
            case R.id.action_about:
                View aboutDialog = getLayoutInflater().inflate(R.layout.about_dialog, null, false);
                TextView siteView = aboutDialog.findViewById(R.id.textViewUrl);
                siteView.setOnClickListener(new UrlClickListener(this));
                TextView privacyPolicyView = aboutDialog.findViewById(R.id.textViewUrlPrivacyPolicy);
                privacyPolicyView.setOnClickListener(new PrivacyClickListener(this));
                TextView userAgreementView = aboutDialog.findViewById(R.id.textViewUrlUserAgreement);
                userAgreementView.setOnClickListener(new AgreementClickListener(this));
                TextView versionView = aboutDialog.findViewById(R.id.textViewVersion);
                String versionName = null ;
                Context ctx = getApplicationContext();
                try {
                    // The version comes from the package info of this app; if that lookup fails,
                    // the empty string leaves the text as Version followed by nothing.
                    versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionName = "";
                }
                versionView.setText("Version " + versionName);

                final String appPackageName = this.getPackageName(); // getPackageName() from Context or Activity object

                dialog = new AlertDialog.Builder(MainActivity.this)
                        .setView(aboutDialog)
                        .setTitle( String.valueOf(getResources().getText(R.string.about_program)) )
                        .setNeutralButton( String.valueOf(getResources().getText(R.string.set_rate)), new RateClickListener( MainActivity.this, appPackageName ))
                        .setNegativeButton("OK", null)
                        .create();

                // getButton() returns the dialog buttons only once the dialog has been shown, so
                // the colors are applied after show().
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor( getResources().getColor(R.color.colorPrimaryDark));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor( getResources().getColor(R.color.colorPrimaryDark));
                break;

            case R.id.action_save:
                View chooseFolderDialog = getLayoutInflater().inflate(R.layout.setting_outdirectory, null, false);

                // Both fields are prefilled with the current folders; OK and Default each receive
                // both fields, while Cancel receives only the activity.
                EditText outputDirectoryEditText = chooseFolderDialog.findViewById(R.id.etOutDirectory);
                EditText recordDirectoryEditText = chooseFolderDialog.findViewById(R.id.etRecordDirectory);

                outputDirectoryEditText.setText( outputFolder );
                recordDirectoryEditText.setText( recordFolder );

                AlertDialog chooseFolder  = new AlertDialog.Builder(MainActivity.this)
                .setView( chooseFolderDialog )
                .setTitle( String.valueOf(getResources().getText(R.string.about_set_folder)) )
                .setPositiveButton("OK", new SaveClickListener(MainActivity.this, outputDirectoryEditText, recordDirectoryEditText))
                .setNeutralButton("Default", new DefaultClickListener(MainActivity.this, outputDirectoryEditText, recordDirectoryEditText) )
                .setNegativeButton("Cancel", new CancelClickListener(MainActivity.this) )
                .create()  ;

                // As with the about dialog, the three buttons are recolored only after show().
                chooseFolder.show();

                chooseFolder.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor( getResources().getColor(R.color.colorPrimaryDark));
                chooseFolder.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor( getResources().getColor(R.color.colorPrimaryDark));
                chooseFolder.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor( getResources().getColor(R.color.colorPrimaryDark));
                break;

            default: return super.onOptionsItemSelected(item);
        }
        return true ;
    }

}
