/*
 * Turns raw Exif tag values from an already read Metadata into display values. format(tagType)
 * fetches the tag from the Exif directory and passes it to the TagFormatter that ruleMap holds for
 * that tag id. It returns the raw object when no formatter is registered and "" when the tag is
 * absent. The constructor registers formatters for dates, distances, apertures, exposure times and
 * a few coded values, and put adds or replaces one per tag. With the no-argument constructor,
 * setMetadata must be called before format. The date formatter writes with the DateFormat given to
 * setDateFormat.
 */
package se.dradedex.imaging.exif;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * Various methods for retrieving formatted and sometimes calculated informaion from an image Metadata These
 * methods are meant to be called after the Metadata has been read.
 *
 */
public class ImageInfoFormatter
{
    /**
     * Converts the value to its String form by concatenation.
     */
    protected static TagFormatter commentFormatter = new TagFormatter()
    {
        public Object format( Object data )
        {
            return "" + data;
        }

    };

    /**
     * Converts a Rational to a Float, e.g. 28/10 becomes 2.8.
     */
    protected static TagFormatter floatFormatter = new TagFormatter()
    {
        public Object format( Object data )
        {
            Rational r = (Rational)data;
            return new Float( r.floatValue() );
        }

    };

    /**
     * Appends a metre unit to the decimal value, e.g. 5/2 gives "2.5m".
     */
    protected static TagFormatter meterFormatter = new TagFormatter()
    {
        public Object format( Object data )
        {
            Rational distance = (Rational)data;
            return distance.floatValue() + "m";
        }
    };

    /**
     * Appends a millimetre unit to the decimal value, e.g. 50/1 gives "50.0mm".
     */
    protected static TagFormatter millimeterFormatter = new TagFormatter()
    {
        public Object format( Object data )
        {
            Rational distance = (Rational)data;
            return distance.floatValue() + "mm";
        }
    };

    /**
     * Shows exposure times under 0.3 s as a fraction with numerator 1, and longer times as decimal
     * seconds.
     */
    protected static TagFormatter secondFormatter = new TagFormatter()
    {
        public Object format( Object data )
        {
            Rational time = (Rational)data;
            Rational normalisedTime;
            if ( time.getNumerator() > 0 && time.getNumerator() < time.getDenominator() )
            {
                // Integer division truncates the new denominator, e.g. 10/1250 gives 1/125 and
                // 3/1000 gives 1/333.
                normalisedTime = new Rational( 1, time.getDenominator() / time.getNumerator() );
            }
            else
            {
                // Used when the numerator is not positive or the time is at least one second; it
                // truncates to whole seconds.
                normalisedTime = new Rational( time.getNumerator() / time.getDenominator(), 1 );
            }

            // Only the short branch uses the normalised value, e.g. 1/250 prints as that
            // Rational's string plus "s", while 1/2 (0.5) prints "0.5s".
            if ( time.floatValue() < 0.3f )
            {
                return normalisedTime.toString() + "s";
            }
            else
            {
                return time.floatValue() + "s";
            }
        }
    };

    /**
     * Output format for parsed dates; it stays null until setDateFormat is called.
     */
    private DateFormat dateFormat;

    /**
     * An instance field, not static, because it reads this instance's dateFormat. A string that
     * parseExifDate cannot read is returned unchanged.
     */
    protected TagFormatter dateFormatter = new TagFormatter()
    {
        public Object format( Object data )
        {
            String dateString = data.toString();
            Date d = parseExifDate( dateString );
            return d != null ? dateFormat.format( d ) : dateString;
        }
    };

    /**
     * Source of every tag value read by format.
     */
    private Metadata info;

    /**
     * Exif tag id to formatter. There is one entry per id, so a later put replaces an earlier one.
     */
    private HashMap<Integer, TagFormatter> ruleMap = new HashMap<Integer, TagFormatter>();

    /**
     * Creates a formatter without metadata; setMetadata must be called before format.
     */
    public ImageInfoFormatter()
    {
        this( null );
    }

    /**
     * Registers the default formatters. Callers can override any of them afterwards with put.
     */
    public ImageInfoFormatter( Metadata info )
    {
        this.info = info;
        // Keys are Exif tag ids
        put( ExifDirectory.TAG_DATETIME_ORIGINAL, dateFormatter );
        put( ExifDirectory.TAG_DATETIME_DIGITIZED, dateFormatter );
        put( ExifDirectory.TAG_SUBJECT_DISTANCE, meterFormatter );
        put( ExifDirectory.TAG_MAX_APERTURE, floatFormatter );
        put( ExifDirectory.TAG_APERTURE, floatFormatter );

        put( ExifDirectory.TAG_EXPOSURE_TIME, secondFormatter );
        put( ExifDirectory.TAG_SHUTTER_SPEED, floatFormatter );

        put( ExifDirectory.TAG_FOCAL_LENGTH, millimeterFormatter );
        put( ExifDirectory.TAG_FNUMBER, floatFormatter );

        put( ExifDirectory.TAG_USER_COMMENT, commentFormatter );

        // Metering mode: only codes 2, 3 and 5 get names, and any other code is shown as its
        // number.
        put( ExifDirectory.TAG_METERING_MODE, new TagFormatter()
        {
            public Object format( Object data )
            {
                switch ( ( (Integer)data ).intValue() )
                {

                    case 2 :
                        return "Center-weighted averaging";
                    case 3 :
                        return "Spot";
                    case 5 :
                        return "Evaluative";
                    default :
                        return data.toString();
                }
            }
        } );

        // Sensing method codes 0 to 7 map to names, and anything else is shown as its number.
        put( ExifDirectory.TAG_SENSING_METHOD, new TagFormatter()
        {
            public Object format( Object data )
            {
                switch ( ( (Integer)data ).intValue() )
                {
                    case 0 :
                        return "Undefined";
                    case 1 :
                        return "MonochromeArea";
                    case 2 :
                        return "OneChipColorArea";
                    case 3 :
                        return "TwoChipColorArea";
                    case 4 :
                        return "ThreeChipColorArea";
                    case 5 :
                        return "ColorSequentialArea";
                    case 6 :
                        return "MonochromeLinear";
                    case 7 :
                        return "ColorSequentialLinear";
                    default :
                        return data.toString();
                }
            }
        } );

        put( ExifDirectory.TAG_FOCAL_PLANE_X_RES, floatFormatter );
        put( ExifDirectory.TAG_FOCAL_PLANE_Y_RES, floatFormatter );

        // Focal plane resolution unit codes 1 to 5 map to unit names.
        put( ExifDirectory.TAG_FOCAL_PLANE_UNIT, new TagFormatter()
        {
            public Object format( Object data )
            {
                switch ( ( (Integer)data ).intValue() )
                {
                    case 1 :
                        return "Inch";
                    case 2 :
                        return "Meter";
                    case 3 :
                        return "Centimeter";
                    case 4 :
                        return "Millimeter";
                    case 5 :
                        return "Micrometer";
                    default :
                        return data.toString();
                }
            }
        } );

    }

    /**
     * The formatters cast the stored value to the type they expect, so a registered tag that holds
     * another type throws ClassCastException here.
     */
    public Object format( int tagType ) throws MetadataException
    {
        Directory dir = info.getDirectory( ExifDirectory.class );
        Object data = dir.getObject( tagType );
        if ( data == null )
            return "";

        // Boxes the id to match the map's Integer keys.
        TagFormatter tf = ruleMap.get( new Integer( tagType ) );
        if ( tf != null )
        {
            return tf.format( data );
        }
        return data;
    }

    public DateFormat getDateFormat()
    {
        return dateFormat;
    }

    public static void main( String[] args ) throws Exception
    {
        if ( args.length != 1 )
        {
            printUsage();
            System.exit( 1 );
        }

        String fileName = args[0];
        File file = new File( fileName );
        // Needs an existing, readable regular file; otherwise it prints usage and exits with
        // status 1.
        if ( !file.exists() || !file.isFile() || !file.canRead() )
        {
            System.out.println( "Cannot read from the specified file" );
            printUsage();
            System.exit( 1 );
        }

        System.out.println( "Starting" );
        Metadata info = JpegMetadataReader.readMetadata( file );
        new ImageInfoFormatter( info );

        // iterate through the tags of the Exif directory
        Iterator i = info.getDirectory( ExifDirectory.class ).getTagIterator();
        while ( i.hasNext() )
        {
            Tag tag = (Tag)i.next();
            System.out.println( tag.getDirectoryName() + " " + tag.getTagTypeHex() + " " + tag.getTagName() + " "
                    + tag.getDescription() );
        }
    }

    /**
     * Tries each pattern in order and returns the first successful parse, or null if none matches.
     * DateFormat.parse(String) need not consume the whole text, so full date-time patterns come
     * before date-only ones. For example, "2004:07:15 14:30:00" matches the first pattern, while
     * "2004:07:15" fails every pattern with a time and matches "yyyy:MM:dd".
     */
    public static Date parseExifDate( String exifDate )
    {
        String[] patterns = { "yyyy:MM:dd HH:mm:ss", "yyyy:MM:dd HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
                "dd.MM.yy HH:mm", "yyyyMMdd HHmmss", "yyyyMMdd HHmm", "MM/dd/yy hh:mm a", "HH:mm:ss dd.MM.yyyy",
                "yyyy:MM:dd", "yyyy-MM-dd", "dd.MM.yy", "yyyyMMdd", "MM/dd/yy" };

        for ( int i = 0; i < patterns.length; i++ )
        {
            try
            {
                // A new parser on each attempt means calls share no SimpleDateFormat state.
                DateFormat parser = new SimpleDateFormat( patterns[i] );
                return parser.parse( exifDate );
            } catch ( ParseException ex )
            {
                // next pattern
            }
        }

        // Unknown date format
        return null;
    }

    private static void printUsage()
    {
        System.out.println( "Usage:" );
        System.out.println( "\tjava se.dradedex.imaging.exif.ImageInfoFormatter <filename>" );
    }

    /**
     * Stores the formatter under the tag id and replaces any earlier one.
     */
    public void put( int tagType, TagFormatter tf )
    {
        ruleMap.put( new Integer( tagType ), tf );
    }

    public void setMetadata( Metadata info )
    {
        this.info = info;
    }

    public void setDateFormat( DateFormat df )
    {
        dateFormat = df;
    }

}
