package de.norvania.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Class to access multiple bits of a stream.
 */
public class BitStream {
    /**
     * Exactly one source is used: ins if it is set, otherwise raf.
     */
    private InputStream    ins = null; // Stream
    private RandomAccessFile raf = null; // File stream

    int intBuffer = 0;                  // Current input byte
    /**
     * Both constructors call reset(), so the first read always fetches a new byte.
     */
    int intBitCnt = 99;                 // Position of the next bit in intBuffer
    boolean blnEOF = false;             // True, if EOF has been reached
 
    public BitStream(InputStream ins) {
        this.ins=ins; reset();
    }

    public BitStream(RandomAccessFile raf) {
        this.raf=raf; reset();
    }
    
    /**
     * Returns, if end of file has been reached
     * @return true, if end of file has reached
     */
    public boolean isEOF() {
        return blnEOF;
    }
    
    public static void main(String[] args) throws Exception {
        File fl=new File("p:/videos/die geisha - svcd 3 von 3.mpg");
        InputStream in=new FileInputStream(fl);
        BitStream bs=new BitStream(in);
        in.read(); in.read();
        for (int i=0;i<10;i++)
            System.out.println(i + " " + Integer.toHexString(bs.read(8)));
        in.close();
    }

    /**
     * Retrieves the next bit(s)
     */
    public int read(int intNbOfBits) throws IOException {
        // If EOF has been reached, loops always returns the same result
        if (blnEOF) return -1;
        
        // Zero bits consumes nothing from the stream.
        if (intNbOfBits == 0) 
            return 0;
        
        if (intNbOfBits > 32)
            throw new ArithmeticException("Only a maximum of 32bit can be retrieved at once");
        
        int intResult = 0; 
        int intOutCnt = intNbOfBits - 1;
        
        // Bits are taken most significant first. For example, byte 0xB4 (10110100) gives read(3)=5
        // (101), and then read(5)=20 (10100).
        for (int i = 0; i < intNbOfBits; i++) {
            // A negative count means the current byte is used up.
            if (intBitCnt < 0) {
                // intBuffer exhausted, read the next one
                intBitCnt=7;
                if (ins != null)
                    intBuffer=ins.read();
                else    
                    intBuffer=raf.read();
                    
                // EOF has been reached, result is not defined any more
                if (intBuffer == -1) {
                    // Bits already gathered in this call are lost, and every later read returns
                    // -1.
                    blnEOF = true;
                    return -1;
                }
            } 
            if ((intBuffer & (1 << intBitCnt)) != 0)
                intResult += 1 << intOutCnt;
            intBitCnt--;
            intOutCnt--;
        }
        return intResult;
    }
    
    
    /**
     * Skips intStartBit bits and retrieves the following intNbOfBits bits
     */
    public int read(int intStartBit, int intNbOfBits) throws IOException {
        skip(intStartBit);
        return read(intNbOfBits);
    }

    /**
     * Resets the stream
     */
    public void reset() {
        // Drops only the unread bits of the current byte. The stream position and the EOF flag
        // stay as they are.
        intBitCnt = -1;
    }

    /**
     * Skips the next bits
     * @param intNbOfBits
     */
    public void skip(int intNbOfBits) throws IOException {
        // Skipping reads and discards the bits, so it can reach EOF as well.
        if (intNbOfBits > 32)
            throw new ArithmeticException("Only a maximum of 32bit can be skipped at once");
        read(intNbOfBits); // Just read in th bits
    }

}
