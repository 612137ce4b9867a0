/*
 * Static helpers for the app's folders under external storage (Nawi/Maps, Nawi/Boats,
 * Nawi/Tracks), network checks, string lookup by resource name, default file choices and day
 * counts. The scanners treat each subfolder as a group, such as a country or a boat. They read the
 * files inside whose names end with a given extension and build MapData, DiagramData or TrackData
 * entries. These are merged into the map or set the caller passes in and sorted with
 * orderSetAlphabetically. Default names come from Globals preferences: the user value first, with
 * the system value as fallback.
 */
package sk.elradex.nawi.trial.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.DiagramData;
import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.data.TrackData;
import sk.elradex.nawi.trial.utils.Globals;

public class CommonFunctions
{

    /**
     * Creates Nawi/Maps/<dirName> with any missing parents. Returns true when the path already
     * exists, as a folder or as a file, or was created, and false when mkdirs fails.
     */
    public static boolean createLocalDirectory(String dirName)
    {
        File mapsFolder = new File(Environment.getExternalStorageDirectory().getPath()
                + "/Nawi/Maps" + "/" + dirName);
        if (mapsFolder.exists()) { return true; }

        return mapsFolder.mkdirs();
    }

    public static boolean isInternetConnectionAvailable( ConnectivityManager conMgr )
    {
        boolean mobileDataAvailable = false;
        boolean mobileDataConnected = false;
        boolean mobileDataRoaming = false;

        // Mobile data counts only when it is available, connected and not roaming; with no mobile
        // network the info is null and all three flags stay false.
        NetworkInfo networkInfo = conMgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
        if (networkInfo != null)
        {
            mobileDataAvailable = networkInfo.isAvailable();
            mobileDataConnected = networkInfo.isConnected();
            mobileDataRoaming = networkInfo.isRoaming();
        }
        boolean wifiDataAvailable = isWifiConnectionAvailable( conMgr );
        // Either test suffices: a connected but roaming mobile network fails the mobile part, yet
        // isWifiConnectionAvailable still returns true when that network is the active one.
        boolean enabled = wifiDataAvailable || (mobileDataAvailable && mobileDataConnected && !mobileDataRoaming);


        return enabled;
    }

    public static boolean isWifiConnectionAvailable( ConnectivityManager conMgr )
    {
        // Looks at whichever network is active, of any type, and returns false when none is.
        if ((conMgr.getActiveNetworkInfo() != null))
        {
            return conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected();
        }
        else { return false; }
    }

    /**
     * Looks up a string resource by its field name; returns the name itself if there is none.
     */
    public static String getStringFromResources( String kod, Context context )
    {
        String retVal = kod;

        try
        {
            // The code must match a field name in R.string exactly. The field is static, so getInt
            // takes null, and any of the four caught exceptions keeps the code as the result.
            Class res = R.string.class;
            Field field = res.getField( kod );
            int stringID = field.getInt( null );
            retVal = context.getResources().getString( stringID );
        }
        catch (IllegalArgumentException e)
        {

        }
        catch (SecurityException e)
        {

        }
        catch (IllegalAccessException e)
        {

        }
        catch (NoSuchFieldException e)
        {

        }

        return retVal;
    }

    public static ArrayList<String> getMapNamesALOld()
    {
        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Maps" );

        ArrayList<String> dataList = new ArrayList<String>();
        // A missing Nawi/Maps, for which listFiles returns null, gives an empty list.
        // Subfolders are listed too. The name is cut at the last dot: "a.b.map" gives "a.b".
        for (final File fileEntry : folder.listFiles() == null ? new File[0] : folder.listFiles())
        {
            if (fileEntry.getName().contains( "." ))
            { dataList.add( fileEntry.getName().substring( 0, fileEntry.getName().lastIndexOf( "." ) ) ); }
            else
            { dataList.add( fileEntry.getName() ); }
        }

        return dataList;
    }

    public static ArrayList<String> getMapNamesAL()
    {
        File mainFolder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Maps" );

        ArrayList<String> dataList = new ArrayList<String>();
        // Reads two levels: files directly in Nawi/Maps are skipped, and each subfolder's entries
        // are listed with the text from the last dot cut off. Equal names from different
        // subfolders both stay in the list.
        for (final File countryFile : mainFolder.listFiles() == null ? new File[0] : mainFolder.listFiles())
        {
            if (countryFile.isDirectory())
            {
                for (final File fileEntry : countryFile.listFiles())
                {
                    if (fileEntry.getName().contains( "." ))
                    { dataList.add( fileEntry.getName().substring( 0, fileEntry.getName().lastIndexOf( "." ) ) ); }
                    else
                    { dataList.add( fileEntry.getName() ); }
                }
            }
        }

        return dataList;
    }

    public static ArrayList<String> getMapNamesAL(String countryName)
    {

        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Maps" + "/" + countryName );

        ArrayList<String> dataList = new ArrayList<String>();
        // A missing Nawi/Maps/<countryName> folder yields an empty list.
        if (folder.listFiles() != null)
        {
            for (final File fileEntry : folder.listFiles())
            {
                if (fileEntry.getName().contains( "." ))
                { dataList.add( fileEntry.getName().substring( 0, fileEntry.getName().lastIndexOf( "." ) ) ); }
                else
                { dataList.add( fileEntry.getName() ); }
            }
        }
        return dataList;
    }

    /**
     * Fills the caller's set in place with each subfolder name of Nawi/Maps and returns a new
     * sorted copy; plain files there are ignored.
     */
    public static Set<String> getLocalCountryMapData(Set<String> countryList )
    {
        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Maps" );

        for (final File fileEntry : folder.listFiles() == null ? new File[0] : folder.listFiles())
        {
            if (fileEntry.isDirectory())
            {
                countryList.add( fileEntry.getName() );
            }
        }

        return orderSetAlphabetically( countryList );
    }

    /**
     * Adds each subfolder name of Nawi/Boats to the given set and returns a sorted copy.
     */
    public static Set<String> getLocalBoatMapData(Set<String> boatList )
    {
        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Boats" );

        for (final File fileEntry : folder.listFiles() == null ? new File[0] : folder.listFiles())
        {
            if (fileEntry.isDirectory())
            {
                boatList.add( fileEntry.getName() );
            }
        }

        return orderSetAlphabetically( boatList );
    }

    /**
     * Adds each subfolder name of Nawi/Tracks to the given set and returns a sorted copy; if the
     * folder is absent, only the sorted input comes back.
     */
    public static Set<String> getLocalTrackData(Set<String> countryList )
    {

        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Tracks" );

        for (final File fileEntry : folder.listFiles() == null ? new File[0] : folder.listFiles())
        {
            if (fileEntry.isDirectory())
            {
                countryList.add( fileEntry.getName() );
            }
        }

        return orderSetAlphabetically( countryList );
    }

    /**
     * Sorts by natural order, so the elements must be Comparable or Collections.sort throws
     * ClassCastException. The LinkedHashSet then keeps that order for iteration, so {"b","a","c"}
     * iterates as a, b, c.
     */
    public static Set orderSetAlphabetically( Set set )
    {
        List list = new ArrayList( set );
        Collections.sort( list );
        return new LinkedHashSet( list );
    }

    public static Set<MapData> getLocalMapDataOld(Set<MapData> dataList)
    {
        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Maps" );

        String defaultFName = getDefaultMapFileName();

        // Reads only the top level of Nawi/Maps, folders included, and cuts names at the first
        // dot, so "alps.v2.map" becomes "alps". Sizes are whole mebibytes rounded down, so
        // 1,572,864 bytes gives 1. An entry is marked default when its name equals
        // getDefaultMapFileName.
        for (final File fileEntry : folder.listFiles() == null ? new File[0] : folder.listFiles())
        {
            if (fileEntry.getName().contains( "." ))
            {
                String name = fileEntry.getName().substring( 0, fileEntry.getName().indexOf( "." ) );
                dataList.add( new MapData( name, "", (int) (fileEntry.length() / (1024 * 1024)), true, (name.equals( defaultFName )) ? true : false, true ) );
            }
            else
            {
                String name = fileEntry.getName();
                dataList.add( new MapData( name, "", (int) (fileEntry.length() / (1024 * 1024)), true, (name.equals( defaultFName )) ? true : false, true ) );
            }
        }
        return dataList;
    }

    public static Map<String, Set<MapData>> getLocalMapData(Map<String, Set<MapData>> dataMap)
    {
        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Maps" );

        String defaultFName = getDefaultMapFileName();

        // Each subfolder of Nawi/Maps becomes a key. A set already in the map for that key is
        // reused, so entries from earlier calls remain, and any duplicates are resolved by
        // MapData's equals.
        for (final File fileEntry : folder.listFiles() == null ? new File[0] : folder.listFiles())
        {
            if (fileEntry.isDirectory())
            {
                Set<MapData> dataList;
                if (dataMap.containsKey( fileEntry.getName() ))
                {
                    dataList = dataMap.get( fileEntry.getName() );
                }
                else
                {
                    dataList = new LinkedHashSet<MapData>();
                }

                for (final File file : fileEntry.listFiles())
                {
                    // Only .mbtiles files count. The name is cut at the first dot, so
                    // "alps.v2.mbtiles" gives "alps", and a file of 3,500,000 bytes gets size 3.
                    if ((file.getName().contains( "." )) && (file.getName().endsWith( ".mbtiles" )))
                    {
                        String name = file.getName().substring( 0, file.getName().indexOf( "." ) );
                        dataList.add( new MapData( name, fileEntry.getName(), (int) (file.length() / (1024 * 1024)), true, (name.equals( defaultFName )) ? true : false, true ) );
                    }
                }
                // The sorted copy replaces the map entry, so each group's set iterates in natural
                // order.
                dataList = orderSetAlphabetically( dataList );
                dataMap.put( fileEntry.getName(), dataList );
            }
        }
        return dataMap;
    }

    public static Map<String, Set<DiagramData>> getLocalDiagramData(Map<String, Set<DiagramData>> dataMap)
    {
        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Boats" );

        String defaultFName = getDefaultDiagramFileName();

        // Works like getLocalMapData but over Nawi/Boats with .txt files. The size is text built
        // from whole mebibytes rounded down, so a 900 KB file reads "0 MB". The default flag
        // compares against getDefaultDiagramFileName.
        for (final File fileEntry : folder.listFiles() == null ? new File[0] : folder.listFiles())
        {
            if (fileEntry.isDirectory())
            {
                Set<DiagramData> dataList;
                if (dataMap.containsKey( fileEntry.getName() ))
                {
                    dataList = dataMap.get( fileEntry.getName() );
                }
                else
                {
                    dataList = new LinkedHashSet<DiagramData>();
                }

                for (final File file : fileEntry.listFiles())
                {
                    if ((file.getName().contains( "." )) && (file.getName().endsWith( ".txt" )))
                    {
                        String name = file.getName().substring( 0, file.getName().indexOf( "." ) );

                        dataList.add( new DiagramData( name, fileEntry.getName(), (file.length() / (1024 * 1024)) + " MB", true, (name.equals( defaultFName )) ? true : false ) );
                    }
                }
                dataList = orderSetAlphabetically( dataList );
                dataMap.put( fileEntry.getName(), dataList );
            }
        }
        return dataMap;
    }

    public static Map<String, Set<TrackData>> getLocalTrackData(Map<String, Set<TrackData>> dataMap)
    {
        File folder = new File( Environment.getExternalStorageDirectory().getPath() + "/Nawi/Tracks" );

        // Works like getLocalMapData but over Nawi/Tracks with .gpx files; each TrackData gets a
        // name, a folder and a whole-mebibyte size, with no default flag.
        for (final File fileEntry : folder.listFiles() == null ? new File[0] : folder.listFiles())
        {
            if (fileEntry.isDirectory())
            {
                Set<TrackData> dataList;
                if (dataMap.containsKey( fileEntry.getName() ))
                {
                    dataList = dataMap.get( fileEntry.getName() );
                }
                else
                {
                    dataList = new LinkedHashSet<TrackData>();
                }

                for (final File file : fileEntry.listFiles())
                {
                    if ((file.getName().contains( "." )) && (file.getName().endsWith(".gpx")))
                    {
                        String name = file.getName().substring(0, file.getName().indexOf("."));

                        dataList.add(new TrackData(name, fileEntry.getName(), (int) (file.length() / (1024 * 1024))));

                    }
                }
                dataList = orderSetAlphabetically( dataList );
                dataMap.put( fileEntry.getName(), dataList );
            }
        }
        return dataMap;
    }

    public static String getDefaultMapFilePath()
    {
        // Without a user path the result is "/World".
        return (Globals.getInstance().getPrefsValues().getUserMapsFilePath() == null) ? "/World" : Globals.getInstance().getPrefsValues().getUserMapsFilePath();
    }

    public static String getDefaultMapFileName()
    {
        // Only a null user value selects the system value, so an empty string set by the user is
        // returned as it is; the diagram and track getters below follow the same null-only rule.
        return (Globals.getInstance().getPrefsValues().getUserMapsFileName() == null) ? Globals.getInstance().getPrefsValues().getSystemMapsFileName() : Globals.getInstance().getPrefsValues().getUserMapsFileName();
    }

    public static String getDefaultDiagramFilePath()
    {
        return (Globals.getInstance().getPrefsValues().getUserDiagramFilePath() == null) ? Globals.getInstance().getPrefsValues().getSystemDiagramFilePath() : Globals.getInstance().getPrefsValues().getUserDiagramFilePath();
    }

    public static String getDefaultDiagramFileName()
    {
        return (Globals.getInstance().getPrefsValues().getUserDiagramFileName() == null) ? Globals.getInstance().getPrefsValues().getSystemDiagramFileName() : Globals.getInstance().getPrefsValues().getUserDiagramFileName();
    }

    public static String getDefaultTrackFilePath()
    {
        return (Globals.getInstance().getPrefsValues().getUserTracksFilePath() == null) ? Globals.getInstance().getPrefsValues().getSystemTracksFilePath() : Globals.getInstance().getPrefsValues().getUserTracksFilePath();
    }

    public static String getDefaultTrackFileName()
    {
        // Without a user track name the result is an empty string, since there is no system
        // fallback.
        return (Globals.getInstance().getPrefsValues().getUserTracksFileName() == null) ? "" : Globals.getInstance().getPrefsValues().getUserTracksFileName();
    }

    public static int secondsToDays(long ageInSeconds)
    {
        // Divides by 86,400 and rounds toward positive infinity, so any part of a day counts as a
        // whole day: 86,400 s gives 1, 86,401 s gives 2, 0 gives 0 and -100 gives 0.
        return new BigDecimal(ageInSeconds).divide(new BigDecimal(3600*24), 0, BigDecimal.ROUND_CEILING).intValue();
    }
}
