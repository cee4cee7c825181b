/*
 * Wraps USB devices enumerated by a native library loaded at class initialization. One instance is
 * reused: update(index) fills it for each index below getCount(), and static natives report
 * enumeration errors, query use by address and close by address.
 */
package metr.common.usb;

public class UsbDevice {

    static {
        System.loadLibrary("metr_770");
    }

    public static final int
        TITRANDO_808_809        = 1,
        USB_RS_BRIDGE           = 2,
        VA_DOSIPRINT_797        = 3,
        VA_COMPUTRACE_797       = 4,
        DIODEARRAY_DETECTOR     = 5,
        SC_814                  = 6,
        SC_815                  = 7,
        TITRANDO_835            = 8,
        TITRANDO_836            = 9,
        TITRANDO_841            = 10,
        TOTRANDO_842            = 11,
        DOS_INTERFACE_846 = 13;

    /**
     * Values follow the standard USB class codes; classId starts as 0xFF, vendor-specific.
     */
    public static final int
        CLASS_HUB               = 9,
        CLASS_PRINTER           = 7,
        CLASS_MASS_STORAGE      = 8,
        CLASS_KEYBOARD          = 3,
    CLASS_VENDOR_SPECIFIC   = 0xFF;

    public boolean inUse = false;
    public int address, classId = CLASS_VENDOR_SPECIFIC, vendorId, productId;
    
    /**
     * main reads address and vendorId right after each call, so the instance shows only the most
     * recently updated index.
     */
    public native void update(int index);    
    public static native int getCount();
    public static native boolean hasEnumError();
    public static native boolean isUsed(int address);
    public static native void close(int address);
    
/*
*       Тест
*/
    public static void main(String[] args)
    {
        UsbDevice ud = new UsbDevice();
        ud.update(0);
        System.err.println("Init:");
        System.err.println("adr: " + ud.address);
        System.err.println("vendorID: " + ud.vendorId);
        try{
            do{
                System.err.println("\nEnum:");
                // A count of zero prints just the "Enum:" header.
                int count = UsbDevice.getCount();
                for(int i=0; i<count; i++)
                {
                    ud.update(i);
                    System.err.println("adr: " + ud.address);
                    System.err.println("vendorID: " + ud.vendorId);
                }
            }while(System.in.read()=='\n');
        }catch(java.io.IOException ioe){}
    }

}
