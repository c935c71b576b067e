/*
 * Cuts an MP4 file down to a time window and writes the result to a new file, using the mp4parser
 * library. clip first moves the requested start and end seconds onto sync-sample (keyframe) times
 * of the track that has them, through correctTimeToSyncSample. It then turns those seconds into
 * sample indexes for every track and wraps each track in a CroppedTrack. Finally it builds the
 * container and writes it out. Only one track may carry sync samples; a second such track throws.
 */
package com.video.compressorr;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class VideoClip {
	public static void clip(String inPath,String ouPath,double startTime,double endTime) throws Exception{
		Movie movie=MovieCreator.build(inPath);
		List<Track> tracks=movie.getTracks();
		// The original track list is kept while the movie is emptied, so the cropped tracks can be
		// added back in their original order.
		movie.setTracks(new LinkedList<Track>());
		// by "Sync Samples" I mean "I-Frame".
		boolean timeCorrected=false;
		for(Track track:tracks){
			if(track.getSyncSamples()!=null&&track.getSyncSamples().length>0){
				if (timeCorrected) {
                    throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
				}
				// Start moves back to the sync time at or before it, and end moves forward to the
				// first sync time after it; with sync samples at 0, 2 and 4 s, a start of 3
				// becomes 2 and an end of 3 becomes 4.
				startTime=correctTimeToSyncSample(track, startTime, false);
				endTime=correctTimeToSyncSample(track, endTime, true);
				timeCorrected=true;
			}
		}
		for (Track track:tracks) {
		long currentSample=0;
		double currentTime=0;
		long startSample1=-1;
		long endSample1=-1;
		double lastTime=-1;
		for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            // The currentTime > lastTime test skips zero-duration samples, so a run of samples
            // sharing one start time does not move the index past the first of them.
            if (currentTime > lastTime && currentTime <= startTime) {
                // current sample is still before the new starttime
                startSample1 = currentSample;
            }
            if (currentTime > lastTime && currentTime <= endTime) {
                // current sample is after the new start time and still before the new endtime
                endSample1 = currentSample;
            }
            lastTime = currentTime;
            // Sample durations are in timescale units; with timescale 1000 and durations of 500,
            // samples start at 0, 0.5, 1.0 s, so a start of 1.0 gives startSample1 = 2.
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;
        }
            movie.addTrack(new CroppedTrack(track, startSample1, endSample1));
		}
        Container out = new DefaultMp4Builder().build(movie);
        File file=new File(ouPath);
        // Creates any missing output directories before the stream opens the file.
        file.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(new File(ouPath));
        FileChannel fc = fos.getChannel();
        out.writeContainer(fc);
        fc.close();
        fos.close();
	}
    /**
     * Returns a sync-sample start time in seconds; a cut before the first sync sample gives 0 when
     * next is false, and a cut at or after the last one gives that last time either way.
     */
    public static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        // collect the start time of each SyncSample into an array
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            long delta = track.getSampleDurations()[i];

            // Sync sample numbers are 1-based and must be sorted for binarySearch; the found index
            // is also the slot for that sample's time.
            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                // samples always start with 1 but we start with zero therefore +1
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }
}
