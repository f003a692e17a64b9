/*
 * Persists one GPS track point by point and reads it back. start stores the name and registers
 * with Engine; onPositionUpdate filters each point, adds its distance and buffers it; flushPoints
 * appends each batch as a record; stop flushes and unregisters. open reads the stored track to
 * resume with its base time and length, while readAndDelete returns it and drops the store.
 * trackName doubles as the flag that a stored track exists. The first point's absolute timestamp
 * links writing and reading, since every later time is stored as an offset from it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Records one GPS track into the "bravazo.trackrecorder" record store. Record 1 holds the track name
 * and each later record holds a batch of points from flushPoints. recording is true only while
 * recording, and most operations refuse with code 2 then.
 */
public final class TrackRecorder
implements RecorderListener
{
    /**
     * Forty slots; onPositionUpdate flushes once the count reaches 40, so the array is never indexed past
     * its end.
     */
    private GeoPoint[] pointBuffer = new GeoPoint[40];
    private int pointCount = 0;
    /**
     * Set only by start and open; onPositionUpdate flushes whenever a point's time is more than
     * 60000 ms past it.
     */
    private long lastWriteTime;
    /**
     * Time of the track's first point, -1 until one is written; later times are stored as an int
     * offset from it, which holds about 24.8 days of milliseconds before wrapping.
     */
    private long baseTime;
    private boolean recording = false;
    private String trackName = null;
    private GeoPoint lastPoint;
    private int lastAltitude;
    /**
     * Running track length in the units the GeoUtils distance methods return; zeroed by start and
     * restored from the stored track by open.
     */
    public int distance;
    private static TrackRecorder instance;
    
    /**
     * Restores the name of a track left in the store. On an empty store getRecord(1) throws,
     * trackName stays null and no track exists. The inner catches also absorb a null store when
     * the open itself failed.
     */
    private TrackRecorder() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("bravazo.trackrecorder", true);
            final byte[] infoBytes = store.getRecord(1);
            store.closeRecordStore();
            if (infoBytes != null) {
                final DataInputStream info = new DataInputStream(new ByteArrayInputStream(infoBytes));
                this.trackName = info.readUTF();
            }
        }
        catch (IOException error) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        catch (RecordStoreException error) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    public synchronized static TrackRecorder getInstance() {
        if (TrackRecorder.instance == null) {
            TrackRecorder.instance = new TrackRecorder();
        }
        return TrackRecorder.instance;
    }
    
    public final String getName() {
        return this.trackName;
    }
    
    /**
     * Refuses with code 2 while recording and with code 1 while a track is stored; storage
     * failures give code 3 and leave trackName null.
     */
    public final void start(final String name) throws DistanceUnitLabel {
        if (this.recording) {
            throw new DistanceUnitLabel(2);
        }
        if (this.trackName != null) {
            throw new DistanceUnitLabel(1);
        }
        this.trackName = name;
        RecordStore store = null;
        try {
            final ByteArrayOutputStream infoBytes = new ByteArrayOutputStream();
            final DataOutputStream info = new DataOutputStream(infoBytes);
            store = RecordStore.openRecordStore("bravazo.trackrecorder", true);
            info.writeUTF(name);
            info.flush();
            final byte[] data = infoBytes.toByteArray();
            // the track name has to be the first record of the store
            if (store.addRecord(data, 0, data.length) != 1) {
                // The store already held records, so the name landed at a later id; trackName is
                // cleared and the start is refused with code 1, while that added record remains.
                store.closeRecordStore();
                this.trackName = null;
                throw new DistanceUnitLabel(1);
            }
            info.close();
            store.closeRecordStore();
            // -1 makes the next flushed point write a full timestamp; Integer.MIN_VALUE means no
            // altitude is known yet.
            this.baseTime = -1L;
            this.lastPoint = null;
            this.lastAltitude = Integer.MIN_VALUE;
            this.distance = 0;
            this.lastWriteTime = System.currentTimeMillis();
            // The current position, if valid, is written at once as the first point and fixes
            // baseTime; any failure here, including a failed flush, is swallowed and recording
            // still starts.
            try {
                this.pointBuffer[0] = Engine.getInstance().getCurrentPoint();
                if (this.pointBuffer[0] != null && this.pointBuffer[0].isValid()) {
                    this.pointCount = 1;
                    this.flushPoints();
                }
            }
            catch (Exception ex) {}
        }
        catch (IOException error) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
            this.trackName = null;
            throw new DistanceUnitLabel(3);
        }
        catch (RecordStoreException error) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
            this.trackName = null;
            throw new DistanceUnitLabel(3);
        }
        // Reached only after the name record was stored, since each error path throws first.
        registerWithEngine();
        this.recording = true;
    }
    
    /**
     * If flushPoints throws, nothing after it runs, so recording and the Engine listener stay as
     * they were. trackName is kept, so the track can later be resumed with open or read with
     * readAndDelete. With nothing buffered, the flush adds an empty record, which readRecords
     * reads as zero points.
     */
    public final void stop() throws DistanceUnitLabel {
        this.flushPoints();
        this.lastPoint = null;
        this.lastAltitude = Integer.MIN_VALUE;
        this.recording = false;
        Engine engine = null;
        if (TrackRecorder.instance != null) {
            try {
                engine = Engine.getInstance();
            }
            catch (Exception ex) {}
            if (engine != null) {
                engine.removeListener(TrackRecorder.instance);
            }
        }
    }
    
    /**
     * Deletes the whole store, name record included; trackName is cleared only once that succeeds,
     * and with no track the call does nothing.
     */
    public final void delete() throws DistanceUnitLabel {
        if (this.recording) {
            throw new DistanceUnitLabel(2);
        }
        if (this.trackName == null) {
            return;
        }
        try {
            RecordStore.deleteRecordStore("bravazo.trackrecorder");
            this.trackName = null;
        }
        catch (RecordStoreException error) {
            throw new DistanceUnitLabel(3);
        }
    }
    
    public final PlotSeries open() throws DistanceUnitLabel {
        if (this.recording) {
            throw new DistanceUnitLabel(2);
        }
        if (this.trackName == null) {
            throw new DistanceUnitLabel(5);
        }
        final PlotSeries fullTrack = this.readRecords();
        try {
            // The first stored timestamp becomes baseTime so new offsets share the stored base; a
            // track with no points makes elementAt(0) throw, and the track is then deleted and
            // reported as code 5.
            this.baseTime = (long)fullTrack.timestamps.elementAt(0);
            this.distance = fullTrack.getLength();
        }
        catch (Exception error) {
            this.delete();
            throw new DistanceUnitLabel(5);
        }
        this.lastWriteTime = System.currentTimeMillis();
        // lastPoint is null here after stop, so the first new point adds no distance from the
        // stored track's end.
        registerWithEngine();
        this.recording = true;
        return fullTrack;
    }
    
    public final PlotSeries readAndDelete() throws DistanceUnitLabel {
        if (this.recording) {
            throw new DistanceUnitLabel(2);
        }
        if (this.trackName == null) {
            throw new DistanceUnitLabel(5);
        }
        final PlotSeries fullTrack = this.readRecords();
        // An empty track throws code 5 and, unlike open, leaves the store in place.
        if (fullTrack.latitudes.size() == 0) {
            throw new DistanceUnitLabel(5);
        }
        this.delete();
        return fullTrack;
    }
    
    /**
     * Accepts only points with flags 1 and 2 while recording. A point closer than 10 to the last
     * one is skipped unless it carries an altitude differing by 10 or more; one under 500 ms after
     * the last is always skipped.
     */
    public final void onPositionUpdate(final GeoPoint point) {
        if (!this.recording || point == null || !point.hasFlag((short)1) || !point.hasFlag((short)2)) {
            return;
        }
        // For example, a point 6 from the last with altitude 105 after 100 is skipped, while one
        // with altitude 112 is kept.
        if (this.lastPoint != null && this.lastPoint.distanceTo(point) < 10 && (!point.hasFlag((short)4) || Math.abs(this.lastAltitude - point.getAltitude()) < 10)) {
            return;
        }
        if (this.lastPoint != null && this.lastPoint.getTime() + 500L > point.getTime()) {
            return;
        }
        // A buffer left full by a failed flush keeps its points; this one is not stored.
        if (this.pointCount < 40) {
            this.pointBuffer[this.pointCount++] = point;
        }
        if (this.lastPoint != null) {
            // spatialDistance is used only when both ends have an altitude; otherwise the
            // great-circle distance.
            if (point.hasFlag((short)4) && this.lastAltitude != Integer.MIN_VALUE) {
                this.distance += GeoUtils.spatialDistance(this.lastPoint.getLongitude(), this.lastPoint.getLatitude(), this.lastAltitude, point.getLongitude(), point.getLatitude(), point.getAltitude());
            }
            else {
                this.distance += GeoUtils.greatCircleDistance(this.lastPoint.getLongitude(), this.lastPoint.getLatitude(), point.getLongitude(), point.getLatitude());
            }
        }
        this.lastPoint = point;
        // lastAltitude survives points without altitude, so a later point with one is measured in
        // 3D against it.
        if (point.hasFlag((short)4)) {
            this.lastAltitude = point.getAltitude();
        }
        // A failed flush is ignored here so position updates keep flowing.
        if (point.getTime() - this.lastWriteTime > 60000L || this.pointCount == 40) {
            try {
                this.flushPoints();
            }
            catch (DistanceUnitLabel ex) {}
        }
    }
    
    @Override
    public final void onEngineStateChanged(final Engine engine) {
        // State 0 clears lastPoint, so the next point is neither filtered against nor measured
        // from the one before.
        switch (engine.getState()) {
            case 0: {
                this.lastPoint = null;
                break;
            }
        }
    }
    
    /**
     * If Engine.getInstance throws, nothing is registered, but the callers still set recording to
     * true.
     */
    private static void registerWithEngine() {
        if (TrackRecorder.instance == null) {
            return;
        }
        Engine engine = null;
        try {
            engine = Engine.getInstance();
        }
        catch (Exception ex) {}
        if (engine != null) {
            engine.addListener(TrackRecorder.instance);
        }
    }
    
    /**
     * Rebuilds the track from record 2 upward into parallel vectors; a missing store gives code 3
     * and a short or broken record gives code 4.
     */
    private PlotSeries readRecords() throws DistanceUnitLabel {
        long lastTimestamp = -1L;
        int altitude = 0;
        PlotSeries fullTrack = null;
        RecordStore store = null;
        int firstAltitudeIndex = -1;
        fullTrack = new PlotSeries();
        fullTrack.label = this.trackName;
        try {
            int recordId = 2;
            // 644 is the largest batch: 40 points of 16 bytes plus 4 extra for the first point's
            // long timestamp. Dividing by 16 counts points either way; for example, 20 bytes give
            // 1 point and 644 give 40.
            final int recordLength = 644;
            final byte[] recordData = new byte[recordLength];
            store = RecordStore.openRecordStore("bravazo.trackrecorder", false);
            while (true) {
                final int bytesRead;
                try {
                    // Ids are read in sequence and the first missing one ends the track, so
                    // batches must occupy consecutive ids.
                    bytesRead = store.getRecord(recordId++, recordData, 0);
                }
                catch (InvalidRecordIDException error) {
                    store.closeRecordStore();
                    break;
                }
                // The buffer is reused; only bytesRead / 16 points are parsed, so bytes left over
                // from a longer earlier record are never read.
                final DataInputStream data = new DataInputStream(new ByteArrayInputStream(recordData));
                for (int pointCount = bytesRead / 16, pointIndex = 0; pointIndex < pointCount; ++pointIndex) {
                    // The first int written is the longitude, the second the latitude.
                    fullTrack.longitudes.addElement(new Integer(data.readInt()));
                    fullTrack.latitudes.addElement(new Integer(data.readInt()));
                    final int altitudeValue = data.readInt();
                    // Integer.MIN_VALUE marks a point without an altitude; it repeats the last
                    // known altitude, 0 before any.
                    if (altitudeValue != Integer.MIN_VALUE) {
                        altitude = altitudeValue;
                        if (firstAltitudeIndex == -1) {
                            firstAltitudeIndex = fullTrack.altitudes.size();
                        }
                    }
                    fullTrack.altitudes.addElement(new Integer(altitude));
                    // lastTimestamp is set once, from the first point, and each later int offset
                    // is added to it; for example, base 1000000 with offset 5000 gives 1005000.
                    if (lastTimestamp == -1L) {
                        lastTimestamp = data.readLong();
                        fullTrack.timestamps.addElement(new Long(lastTimestamp));
                    }
                    else {
                        fullTrack.timestamps.addElement(new Long(lastTimestamp + data.readInt()));
                    }
                }
            }
        }
        catch (RecordStoreException error) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
            throw new DistanceUnitLabel(3);
        }
        catch (IOException error) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
            throw new DistanceUnitLabel(4);
        }
        // points recorded before the first known altitude take that altitude
        if (firstAltitudeIndex > 0) {
            // For example, stored altitudes MIN, MIN, 120, MIN, 130 are read as 0, 0, 120, 120,
            // 130 and then become 120, 120, 120, 120, 130.
            final int backFillAltitude = (int)fullTrack.altitudes.elementAt(firstAltitudeIndex);
            for (int backFillIndex = 0; backFillIndex < firstAltitudeIndex; ++backFillIndex) {
                fullTrack.altitudes.setElementAt(new Integer(backFillAltitude), backFillIndex);
            }
        }
        return fullTrack;
    }
    
    /**
     * Writes the buffered points as one record: longitude, latitude, altitude or Integer.MIN_VALUE,
     * then a timestamp. Slots are cleared and the count reset before the record is added.
     */
    private synchronized void flushPoints() throws DistanceUnitLabel {
        RecordStore track = null;
        try {
            final ByteArrayOutputStream pointBytes = new ByteArrayOutputStream();
            final DataOutputStream points = new DataOutputStream(pointBytes);
            track = RecordStore.openRecordStore("bravazo.trackrecorder", true);
            for (int index = 0; index < this.pointCount; ++index) {
                points.writeInt(this.pointBuffer[index].getLongitude());
                points.writeInt(this.pointBuffer[index].getLatitude());
                points.writeInt((this.pointBuffer[index].hasFlag((short)4) ? this.pointBuffer[index].getAltitude() : Integer.MIN_VALUE));
                // only the very first point stores a full timestamp, later ones an offset to it
                if (this.baseTime == -1L) {
                    // open restores this base from the stored track, so resumed batches keep
                    // writing offsets rather than a second long.
                    this.baseTime = this.pointBuffer[index].getTime();
                    points.writeLong(this.baseTime);
                }
                else {
                    points.writeInt((int)(this.pointBuffer[index].getTime() - this.baseTime));
                }
                this.pointBuffer[index] = null;
            }
            points.flush();
            this.pointCount = 0;
            final byte[] data = pointBytes.toByteArray();
            // addRecord takes the next id, so batches follow the name record at ids 2, 3 and so
            // on, the order readRecords walks.
            track.addRecord(data, 0, data.length);
            points.close();
            track.closeRecordStore();
        }
        catch (IOException error) {
            try {
                track.closeRecordStore();
            }
            catch (Exception ex) {}
            throw new DistanceUnitLabel(4);
        }
        catch (RecordStoreException error) {
            try {
                track.closeRecordStore();
            }
            catch (Exception ex) {}
            throw new DistanceUnitLabel(3);
        }
    }
}
