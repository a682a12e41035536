/*
 * Holds the capability values taken from one accepted capability response and answers the
 * questions the print settings need about them. It reports which entries of the app's paper-size
 * and media resource arrays the printer lists, whether JPEG is among its data formats, and whether
 * borderless printing is on for a paper size. The comma-separated strings are split again on every
 * call and nothing is cached, so each call reflects the stored strings directly. Lists keep the
 * order of the resource array, not the printer's order.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.fenrovex.android.print.app.R;

public class PrinterCapabilities {

    /**
     * Borderless print-area map whose keys are the paper sizes the printer reported; isFeatureOn
     * uses only its keys.
     */
    private final HashMap printAreaBorderless;
    /**
     * Borderless state per paper type as raw text, read by isFeatureOn with the option as key.
     */
    private final HashMap featureStates;

    private final String formats;
    private final String paperSizes;
    private final String mediaTypes;


    /**
     * res, technologies and the bordered print-area map are not kept. printAreaBorderless is the
     * borderless print-area map keyed by paper size. featureStates maps paper type to borderless state, with
     * "_current_" used where no papertype attribute was given.
     */
    public PrinterCapabilities(String formats,
            String res,
            String technologies,
            String paperSizes,
            HashMap printAreaBorder,
            HashMap printAreaBorderless,
            String mediaTypes,
            HashMap featureStates) {

        this.formats = formats;
        this.paperSizes = paperSizes;
        this.printAreaBorderless = printAreaBorderless;
        this.mediaTypes = mediaTypes;
        this.featureStates = featureStates;
    }

    /**
     * Keeps each resource paper size that exactly equals a piece of paperSizes split on commas, in
     * resource order. For example, resources ["A4","L"] and paperSizes "L,A4" give ["A4","L"]. No
     * trimming is done, so " L" would not match "L", and a size listed twice by the printer is
     * added twice.
     */
    public ArrayList listPaperSizes(Context context){

        String[] format = context.getResources().getStringArray(R.array.ivec_papersize);
        String[] supportedFormat = paperSizes.split(",");
        ArrayList formatList = new ArrayList();

        for (int i = 0; i < format.length; i++){
            for (int j = 0; j < supportedFormat.length; j++){
                if (format[i].equals(supportedFormat[j])){
                    formatList.add(format[i]);
                }
            }
        }

        return formatList;
    }

    /**
     * True when any comma-separated piece of formats is exactly "JPEG", case-sensitive. A null
     * formats string gives false.
     */
    public boolean supportsJpeg() {
        boolean resultVal = false;
        String[] formatList = null;

        if (formats != null){
            formatList = formats.split(",");
            for (int i = 0; i < formatList.length; i++){
                if (formatList[i].equals("JPEG")){
                    resultVal = true;
                }
            }
        }
        return resultVal;
    }

    /**
     * Checks that paperSize is one of the borderless print-area keys, then splits the
     * featureStates value for option on commas and returns true if any piece is "ON". For example,
     * with "A4" present and featureStates {"_current_":"OFF,ON"}, isFeatureOn("A4","_current_")
     * returns true. Once the size is found, option must have an entry in featureStates. An empty
     * or null map gives false.
     */
    public boolean isFeatureOn(String paperSize, String option) {

        boolean resultVal = false;
        boolean found = false;
        String[] status = null;

        if (printAreaBorderless != null){
            if (printAreaBorderless.keySet() != null){
                if (printAreaBorderless.keySet().size() > 0 ){
                    Iterator<String> itr = printAreaBorderless.keySet().iterator();
                    while(itr.hasNext()){
                        if(paperSize.equals(itr.next())){
                            found = true;
                        }
                    }
                    if (found){
                        status = ((String)featureStates.get(option)).split(",");

                        for (int i = 0; i < status.length; i++){
                            if (status[i].equals("ON")){
                                resultVal = true;
                            }
                        }
                    }
                }
            }
        }
        return resultVal;
    }

    /**
     * Same matching as listPaperSizes, against the media resource array and the mediaTypes string.
     */
    public ArrayList listMediaTypes(Context context){

        String[] format = context.getResources().getStringArray(R.array.ivec_media);
        String[] supportedFormat = mediaTypes.split(",");
        ArrayList formatList = new ArrayList();
        for (int i = 0; i < format.length; i++){
            for (int j = 0; j < supportedFormat.length; j++){
                if (format[i].equals(supportedFormat[j])){
                    formatList.add(format[i]);
                }
            }
        }

        return formatList;
    }
}
