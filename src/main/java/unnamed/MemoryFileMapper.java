package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Stores several equally sized images in one backing file, or in reuse mode in files listed in the
 * file table. Each image occupies one slot of fileStride bytes. Reads and writes go through one
 * reusable read buffer and one reusable write buffer, so an instance must not be used from several
 * threads at once.
 */
public class MemoryFileMapper {

    private int ioBufferSize;
    private int ioBufferCapacity;

    public boolean ready;
    private File mappedFile;
    /**
     * Size in bytes of one image slot, which is fileSize times the element size. For example, a
     * float file (type 4) with fileSize 1,000,000 has a stride of 4,000,000 bytes.
     */
    private long fileStride;
    private int dataType;
    private RandomAccessFile randomAccessFile;
    private ByteBuffer writeBuffer, readBuffer;
    private byte[] readBytes, writeBytes;
    private short[] readShorts, writeShorts;
    private int[] readInts, writeInts;
    private float[] readFloats, writeFloats;
    private double[] readDoubles, writeDoubles;
    private int byteChunkSize, byteWriteChunkSize;
    private int shortChunkSize, shortWriteChunkSize;
    private int intChunkSize, intWriteChunkSize;
    private int floatChunkSize, floatWriteChunkSize;
    private int doubleChunkSize, doubleWriteChunkSize;
    
    private int fileCount;
    private long fileSize;

    /**
     * When true, this instance creates no file of its own. It reads and writes the files named in
     * fileTable, and mappedFile stays null.
     */
    private boolean reuseMappers;
    /**
     * Each row holds a slot number at [0] and a File at [1]. The file argument of the read and
     * write methods indexes this row in reuse mode.
     */
    private Object[][] fileTable;
    /**
     * Starts empty so that the first reuse access opens the file named in the table. It is updated
     * only after a file is opened successfully.
     */
    private String currentFilePath;

    /**
     * @return the dataType
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * @return the fileCount
     */
    public int getFileCount() {
        return fileCount;
    }

    /**
     * @return the fileSize
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * @return the mappedFile
     */
    public File getMappedFile() {
        return mappedFile;
    }

    //class constructor
    /* 
        creates the backing file for the memory to file mapping
    */
    public MemoryFileMapper(String overrideImagesName, int fileCount, long fileSize, int dataType, int ioBufferSize, boolean reuseMappers, Object[][] fileTable) {
        String fileName = ImageFormats.sanitize(overrideImagesName);
        this.reuseMappers = reuseMappers;
        this.fileTable = fileTable;
        this.currentFilePath = "";
        String stringDataType = null;
        
        this.dataType = dataType;    
        this.fileCount = fileCount;
        this.fileSize = fileSize;
        if (this.dataType == 0) stringDataType = "BYTE";
        else if (dataType == 2 | dataType == 1) stringDataType = "SHORT";
        else if (dataType == 3) stringDataType = "INTEGER";
        else if (dataType == 4) stringDataType = "FLOAT";
        else if (dataType == 5) stringDataType = "DOUBLE";
                
        if (reuseMappers) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: using already constructed file mappers...");
        }
        else {
            ConsolePanel.writeLine(
                "MEMORY TO FILE MAPPER: trying to create memory to file mapping..." + System.lineSeparator() + 
                "MEMORY TO FILE MAPPER: file: " + fileName + System.lineSeparator() + 
                "MEMORY TO FILE MAPPER: number of files: " + this.fileCount + System.lineSeparator() + 
                "MEMORY TO FILE MAPPER: size of one file: " + (int)Math.round((double)this.fileSize / 1048576.) + " Mega Pixels" + System.lineSeparator() +
                "MEMORY TO FILE MAPPER: data type: " + stringDataType);
        }

        this.ioBufferSize = ioBufferSize;
        ioBufferCapacity = ioBufferSize;
        //allocate buffer
        writeBuffer = ByteBuffer.allocate(ioBufferSize);
        // Both buffers hold ioBufferSize bytes. Every chunk size below is that capacity divided by
        // the element size. For example, 4096 bytes gives 2048 shorts or 1024 floats.
        readBuffer = ByteBuffer.allocate(ioBufferCapacity);
        
        //construct write and read arrays
        if (this.dataType == 0) {
            fileStride = fileSize;
            readBytes = new byte[readBuffer.capacity()];
            writeBytes = new byte[writeBuffer.capacity()];
            readInts = new int[readBuffer.capacity()];
            readFloats = new float[readBuffer.capacity()];
            writeFloats = new float[writeBuffer.capacity()];
            byteChunkSize = readBytes.length;
            byteWriteChunkSize = writeBytes.length;
            intChunkSize = readInts.length;
            floatChunkSize = readFloats.length;
            floatWriteChunkSize = writeFloats.length;
        }
        else if (this.dataType == 1 | this.dataType == 2) {
            fileStride = fileSize * 2;
            readShorts = new short[readBuffer.capacity() / 2];
            writeShorts = new short[writeBuffer.capacity() / 2];
            readInts = new int[readBuffer.capacity() / 2];
            readFloats = new float[readBuffer.capacity() / 2];
            writeFloats = new float[writeBuffer.capacity() / 2];
            shortChunkSize = readShorts.length;
            shortWriteChunkSize = writeShorts.length;
            intChunkSize = readInts.length;
            floatChunkSize = readFloats.length;
            floatWriteChunkSize = writeFloats.length;
        }
        else if (this.dataType == 3) {
            fileStride = fileSize * 4;
            readInts = new int[readBuffer.capacity() / 4];
            writeInts = new int[writeBuffer.capacity() / 4];
            readFloats = new float[readBuffer.capacity() / 4];
            writeFloats = new float[writeBuffer.capacity() / 4];
            intChunkSize = readInts.length;
            intWriteChunkSize = writeInts.length;
            floatChunkSize = readFloats.length;
            floatWriteChunkSize = writeFloats.length;
        }
        else if (this.dataType == 4) {
            fileStride = fileSize * 4;
            readFloats = new float[readBuffer.capacity() / 4];
            writeFloats = new float[writeBuffer.capacity() / 4];
            floatChunkSize = readFloats.length;
            floatWriteChunkSize = writeFloats.length;
        }
        else if (this.dataType == 5) {
            fileStride = fileSize * 8;
            readDoubles = new double[readBuffer.capacity() / 8];
            writeDoubles = new double[writeBuffer.capacity() / 8];
            doubleChunkSize = readDoubles.length;
            doubleWriteChunkSize = writeDoubles.length;
        }
        else {
            fileStride = fileSize * 8;
            readDoubles = new double[readBuffer.capacity() / 8];
            writeDoubles = new double[writeBuffer.capacity() / 8];
            doubleChunkSize = readDoubles.length;
            doubleWriteChunkSize = writeDoubles.length;
        }
        
        // In reuse mode no backing file is opened here. The first read or write opens one through
        // reopenFile.
        if (reuseMappers) {
            ready = true;
        }
        else {
            int i = 1;
            mappedFile = new File(IntegrationController.workDirectory + AstroPixelProcessor.fileSeparator + fileName + ".dat");
            // Picks a name not yet in the work directory: name.dat, then name-1.dat, name-2.dat
            // and so on. This keeps an existing file from being overwritten.
            while (mappedFile.exists()) {
                mappedFile = new File(IntegrationController.workDirectory + AstroPixelProcessor.fileSeparator + fileName + "-" + i + ".dat");
                i++;
            }
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: using file " + mappedFile.toString());

            //try to open the backing file
            try {
                //open the backing file for reading and writing
                randomAccessFile = new RandomAccessFile(mappedFile, "rw");
                // ready is set only after the file opens. When it is false, randomAccessFile is
                // null and any read or write without reuse mode will fail.
                ready = true;
                
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: file mapping succesfully created");
            }
            catch (FileNotFoundException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: file not found exception encountered");
                FileNotFoundHandler.showFileNotFound(e, mappedFile);
                ready = false;
            }
            catch (SecurityException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: security exception encountered");
                SecurityErrorHandler.showSecurityError(e, mappedFile);
                ready = false;
            }
        }
    }
    
    //method private reopenFile
    /*
        closes the current file and opens another file mapping
    */
    private void reopenFile(File file) {
        //close current file
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while closing " + currentFilePath);
                // If closing fails, the old handle is kept and currentFilePath is left unchanged,
                // so the next access tries to switch again.
                return;
            }
            randomAccessFile = null;
        }

        //try to open the other file
        try {
            //open the file for reading and writing
            randomAccessFile = new RandomAccessFile(file, "rw");
            
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: old file mapping succesfully accessed: " + file.toString());
        }
        catch (FileNotFoundException e) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: old file mapping not found exception encountered: " + file.toString());
            FileNotFoundHandler.showFileNotFound(e, file);
            return;
        }
        catch (SecurityException e) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: old file mapping security exception encountered: " + file.toString());
            SecurityErrorHandler.showSecurityError(e, file);
            return;
        }
        // Updated only on success, so a failed open is retried on the next call.
        currentFilePath = file.toString();
    }

    //method public readBytes
    /*
        retrieves data at location
    */
    public void readBytes(final long index, final int length, final int file, byte[] readArray) {
        // chunked version
        // if we get more data than fits in chunk size, we go chunk by chunk
        for (int start = 0; start < length; start+=byteChunkSize) {
            // if it's the last block and it's not aligned, then try to read less to avoid bufferarrayexception
            if (start + byteChunkSize > length) {
                int leftover = length - start;
                // we get the leftover
                readBlockBytes(index+start, leftover, file,readBytes);
                // and then we move to output
                System.arraycopy(readBytes,0,readArray,start,leftover);
            }
            else {
                // otherwise grab full chunk
                readBlockBytes(index+start, byteChunkSize, file,readBytes);
                // and then we move to output
                System.arraycopy(readBytes,0,readArray,start,byteChunkSize);
            }
        }
    }
    
    /**
     * Reads bytes as unsigned values from 0 to 255 and returns them as floats.
     */
    public void readBytesAsFloats(final long index, final int length, final int file, float[] readArray) {
        // chunked version
        // if we get more data than fits in chunk size, we go chunk by chunk
        for (int start = 0; start < length; start+=byteChunkSize) {
            // if it's the last block and it's not aligned, then try to read less to avoid bufferarrayexception
            if (start + byteChunkSize > length) {
                int leftover = length - start;
                // we get the leftover
                readBlockUnsignedBytes(index+start, leftover, file,readFloats);
                // and then we move to output
                System.arraycopy(readFloats,0,readArray,start,leftover);
            }
            else {
                // otherwise grab full chunk
                readBlockUnsignedBytes(index+start, byteChunkSize, file,readFloats);
                // and then we move to output
                System.arraycopy(readFloats,0,readArray,start,floatChunkSize);
            }
        }
    }

    //method private readBlockBytes
    /*
        reads a block from the file
    */    
    private void readBlockBytes(final long index, final int length, final int file, byte[] readArray) {
        // clear resets position and limit so the channel can fill the whole buffer again.
        readBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = index + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //read buffer from file
            try {
                // A positional channel read leaves the file pointer where it is. It may fill less
                // than the whole buffer near the end of the file.
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + selectedFile.toString());
                return;
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = index + (file * fileStride);
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + mappedFile.toString());
                return;
            }
        }
        //copy to output
        try {
            // Decoding starts at byte 0 without a flip. The limit stays at capacity, so bytes the
            // read did not fill still hold earlier buffer content.
            readBuffer.position(0);
            for (int i = 0; i < length; i++) {
                readArray[i] = readBuffer.get();
            }
        }
        catch (BufferUnderflowException e) {
            //correct data amount if exception is thrown
            readBuffer.limit(readBuffer.capacity());
            readBuffer.position(0);
            for (int i = 0; i < readBuffer.limit(); i++) {
                readArray[i] = readBuffer.get();
            }
        }
    }

    //method private readBlockUnsignedBytes
    /*
        reads a block of unsigned bytes as floats
    */
    private void readBlockUnsignedBytes(final long index, final int length, final int file, float[] readArray) {
        readBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //read bytes from file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = index + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + selectedFile.toString());
                return;
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = index + (file * fileStride);
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + mappedFile.toString());
                return;
            }
        }
        //copy to output
        try {
            readBuffer.position(0);
            for (int i = 0; i < length; i++) {
                // & 0xff makes the byte unsigned. For example, byte -1 becomes 255.
                readArray[i] = (short)(readBuffer.get() & 0xff);
            }
        }
        catch (BufferUnderflowException e) {
            //correct data amount if exception is thrown
            readBuffer.limit(readBuffer.capacity());
            readBuffer.position(0);
            for (int i = 0; i < readBuffer.limit(); i++) {
                readArray[i] = (short)(readBuffer.get() & 0xff);
            }
        }
    }

    //method public writeBytes
    /*
        writes to the file
    */
    public void writeBytes(final long index, final byte[] writeArray, final int file) {
        for (int start = 0; start < writeArray.length; start+=byteWriteChunkSize) {
            if (start + byteWriteChunkSize > writeArray.length) {
                //if it's the last block and it's not aligned, then try to write less to avoid bufferarrayexception
                int leftover = writeArray.length - start;
                System.arraycopy(writeArray,start,writeBytes, 0, leftover);
                writeBlockBytes(index+start,leftover, writeBytes, file);                
            }
            else {
                // otherwise grab full chunk
                System.arraycopy(writeArray,start,writeBytes, 0, byteWriteChunkSize);
                writeBlockBytes(index+start,byteWriteChunkSize, writeBytes, file);
            }
        }
    }

    /**
     * Narrows each float to a byte on write. See writeBlockFloatsAsBytes.
     */
    public void writeFloatsAsBytes(final long index, final float[] writeArray, final int file) {
        for (int start = 0; start < writeArray.length; start+=floatWriteChunkSize) {
            if (start + floatWriteChunkSize > writeArray.length) {
                //if it's the last block and it's not aligned, then try to write less to avoid bufferarrayexception
                int leftover = writeArray.length - start;
                System.arraycopy(writeArray,start,writeFloats, 0, leftover);
                writeBlockFloatsAsBytes(index+start,leftover, writeFloats, file);                
            }
            else {
                // otherwise grab full chunk
                System.arraycopy(writeArray,start,writeFloats, 0, floatWriteChunkSize);
                writeBlockFloatsAsBytes(index+start,floatWriteChunkSize, writeFloats, file);
            }
        }
    }

    private void writeBlockBytes(final long index, final int length, final byte[] writeArray, final int file) {
        writeBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //print data to buffer
        try {
            for (int i=0; i<length; i++) {
                writeBuffer.put(writeArray[i]);
            }
        }
        catch (BufferOverflowException e) {
            //refill the buffer up to its limit
            writeBuffer.clear();
            for (int i=0; i<writeBuffer.limit(); i++) {
                writeBuffer.put(writeArray[i]);
            }
        }
        // flip sets the limit to the bytes just put, so only those bytes reach the file.
        writeBuffer.flip();
        
        //write buffer to file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = index + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //write buffer to file
            try {
                // A positional write does not move the file pointer. Writing past the end of the
                // file makes it grow.
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + selectedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = index + (file * fileStride);
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + mappedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
    }
    
    private void writeBlockFloatsAsBytes(final long index, final int length, final float[] writeArray, final int file) {
        writeBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //print data to buffer
        try {
            for (int i=0; i<length; i++) {
                // The float is first converted to int by truncation, and the low 8 bits are kept.
                // For example, 300.7f becomes 300 and then 44, and 200f is stored as 200, which
                // reads back as 255-range unsigned 200.
                writeBuffer.put((byte)writeArray[i]);
            }
        }
        catch (BufferOverflowException e) {
            //refill the buffer up to its limit
            writeBuffer.clear();
            for (int i=0; i<writeBuffer.limit(); i++) {
                writeBuffer.put((byte)writeArray[i]);
            }
        }
        writeBuffer.flip();
        
        
        
        //write buffer to file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = index + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + selectedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = index + (file * fileStride);
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + mappedFile.toString());
                throw new UncheckedIOException(e);
            }
        }

    }
    
    //method public readShorts
    /*
        reads shorts from file
    */
    public void readShorts(final long index, final int length, final int file, short[] readArray) {
        // chunked version
        // if we get more data than fits in chunk size, we go chunk by chunk
        for (int start = 0; start < length; start += shortChunkSize) {
            // if it's the last block and it's not aligned, then try to read less to avoid bufferarrayexception
            if (start + shortChunkSize > length) {
                int leftover = length - start;
                // we get the leftover
                readBlockShorts(index + start, leftover, file, readShorts);
                // and then we move to output
                System.arraycopy(readShorts, 0, readArray, start, leftover);
            }
            else {
                // otherwise grab full chunk
                readBlockShorts(index + start, shortChunkSize, file, readShorts);
                // and then we move to output
                System.arraycopy(readShorts, 0, readArray, start, shortChunkSize);
            }
        }
    }

    /**
     * Reads shorts as unsigned values from 0 to 65535 and returns them as floats.
     */
    public void readShortsAsFloats(final long index, final int length, final int file, float[] readArray) {
        // chunked version
        // if we get more data than fits in chunk size, we go chunk by chunk
        for (int start = 0; start < length; start+=shortChunkSize) {
            // if it's the last block and it's not aligned, then try to read less to avoid bufferarrayexception
            if (start + shortChunkSize > length) {
                int leftover = length - start;
                // we get the leftover
                readBlockUnsignedShorts(index+start, leftover, file,readFloats);
                // and then we move to output
                System.arraycopy(readFloats,0,readArray,start,leftover);
            }
            else {
                // otherwise grab full chunk
                readBlockUnsignedShorts(index+start, shortChunkSize, file,readFloats);
                // and then we move to output
                System.arraycopy(readFloats,0,readArray,start,floatChunkSize);
            }
        }
    }

    //method private readBlockShorts
    /*
        reads shorts from a block in the file
    */
    private void readBlockShorts(final long index, final int length, final int file, short[] readArray) {
        readBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //read bytes from file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 2) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
}
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + selectedFile.toString());
                return;
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 2) + (file * fileStride);
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + mappedFile.toString());
                return;
            }
        }
        //copy to output
        try {
            readBuffer.position(0);
            for (int i = 0; i < length; i++) {
                // ByteBuffer decodes in big-endian order by default, and the write methods encode
                // in the same order.
                readArray[i] = readBuffer.getShort();
            }
        }
        catch (BufferUnderflowException e) {
            //correct data amount if exception is thrown
            readBuffer.limit(readBuffer.capacity());
            readBuffer.position(0);
            // The underflow fallback copies capacity/2 shorts, which is one full buffer.
            for (int i = 0; i < readBuffer.limit() / 2; i++) {
                readArray[i] = readBuffer.getShort();
            }
        }
    }

    private void readBlockUnsignedShorts(final long index, final int length, final int file, float[] readArray) {
        readBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //read bytes from file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 2) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + selectedFile.toString());
                return;
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 2) + (file * fileStride);
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + mappedFile.toString());
                return;
            }
        }
        
        
        
        //copy to output
        try {
            readBuffer.position(0);
            for (int i = 0; i < length; i++) {
                // & 0xffff makes the short unsigned. For example, -1 becomes 65535.
                readArray[i] = (readBuffer.getShort() & 0xffff);
            }
        }
        catch (BufferUnderflowException e) {
            //correct data amount if exception is thrown
            readBuffer.limit(readBuffer.capacity());
            readBuffer.position(0);
            for (int i = 0; i < readBuffer.limit() / 2; i++) {
                readArray[i] = (readBuffer.getShort() & 0xffff);
            }
        }
    }

    //method public writeShorts
    /*
        writes shorts to file
    */
    public void writeShorts(final long index, final short[] writeArray, final int file) {
        for (int start = 0; start < writeArray.length; start+=shortWriteChunkSize) {
            if (start + shortWriteChunkSize > writeArray.length) {
                //if it's the last block and it's not aligned, then try to write less to avoid bufferarrayexception
                int leftover = writeArray.length - start;
                System.arraycopy(writeArray,start,writeShorts, 0, leftover);
                writeBlockShorts(index+start,leftover, writeShorts, file);                
            }
            else {
                // otherwise grab full chunk
                System.arraycopy(writeArray,start,writeShorts, 0, shortWriteChunkSize);
                writeBlockShorts(index+start,shortWriteChunkSize, writeShorts, file);
            }
        }
    }

    public void writeFloatsAsShorts(final long index, final float[] writeArray, final int file) {
        for (int start = 0; start < writeArray.length; start+=floatWriteChunkSize) {
            if (start + floatWriteChunkSize > writeArray.length) {
                //if it's the last block and it's not aligned, then try to write less to avoid bufferarrayexception
                int leftover = writeArray.length - start;
                System.arraycopy(writeArray,start,writeFloats, 0, leftover);
                writeBlockFloatsAsShorts(index+start,leftover, writeFloats, file);                
            }
            else {
                // otherwise grab full chunk
                System.arraycopy(writeArray,start,writeFloats, 0, floatWriteChunkSize);
                writeBlockFloatsAsShorts(index+start,floatWriteChunkSize, writeFloats, file);
            }
        }
    }

    private void writeBlockShorts(final long index, final int length, final short[] writeArray, final int file) {
        writeBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //print data to buffer
        try {
            for (int i=0; i<length; i++) {
                // Big-endian encoding matches readBlockShorts.
                writeBuffer.putShort(writeArray[i]);
            }
        }
        catch (BufferOverflowException e) {
            //refill the buffer up to its limit
            writeBuffer.clear();
            for (int i=0; i<writeBuffer.limit() / 2; i++) {
                writeBuffer.putShort(writeArray[i]);
            }
        }
        writeBuffer.flip();
        
        //write buffer to file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 2) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + selectedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 2) + (file * fileStride);
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + mappedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
    }
    
    private void writeBlockFloatsAsShorts(final long index, final int length, final float[] writeArray, final int file) {
        writeBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //print data to buffer
        try {
            for (int i=0; i<length; i++) {
                // The float is truncated to int, and the low 16 bits are kept. For example, 70000f
                // is stored as 4464, and 40000f reads back as unsigned 40000.
                writeBuffer.putShort((short)writeArray[i]);
            }
        }
        catch (BufferOverflowException e) {
            //refill the buffer up to its limit
            writeBuffer.clear();
            for (int i=0; i<writeBuffer.limit() / 2; i++) {
                writeBuffer.putShort((short)writeArray[i]);
            }
        }
        writeBuffer.flip();
        
        
        
        //write buffer to file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 2) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + selectedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 2) + (file * fileStride);
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + mappedFile.toString());
                throw new UncheckedIOException(e);
            }
        }

    }
    
    /**
     * Reads 4-byte ints as unsigned values and returns them as floats. Values above 2^24 lose
     * precision in the float.
     */
    public void readIntsAsFloats(final long index, final int length, final int file, float[] readArray) {
        // chunked version
        // if we get more data than fits in chunk size, we go chunk by chunk
        for (int start = 0; start < length; start+=intChunkSize) {
            // if it's the last block and it's not aligned, then try to read less to avoid bufferarrayexception
            if (start + intChunkSize > length) {
                int leftover = length - start;
                // we get the leftover
                readBlockUnsignedInts(index+start, leftover, file,readFloats);
                // and then we move to output
                System.arraycopy(readFloats,0,readArray,start,leftover);
            }
            else {
                // otherwise grab full chunk
                readBlockUnsignedInts(index+start, intChunkSize, file,readFloats);
                // and then we move to output
                System.arraycopy(readFloats,0,readArray,start,floatChunkSize);
            }
        }
    }
    
    private void readBlockUnsignedInts(final long index, final int length, final int file, float[] readArray) {
        readBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //read bytes from file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 4) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + selectedFile.toString());
                return;
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 4) + (file * fileStride);
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + mappedFile.toString());
                return;
            }
        }
        
        //copy to output
        try {
            readBuffer.position(0);
            for (int i = 0; i < length; i++) {
                // & 0xffffffffL widens the int to an unsigned long before it becomes a float. For
                // example, -1 becomes 4294967295.
                readArray[i] = (readBuffer.getInt() & 0xffffffffL);
            }
        }
        catch (BufferUnderflowException e) {
            //correct data amount if exception is thrown
            readBuffer.limit(readBuffer.capacity());
            readBuffer.position(0);
            for (int i = 0; i < readBuffer.limit() / 4; i++) {
                readArray[i] = (readBuffer.getInt() & 0xffffffffL);
            }
        }
    }
    
    //method public writeInts
    /*
        writes ints to file
    */
    public void writeInts(final long index, final int[] writeArray, final int file) {
        // Writes ints in chunks of capacity/4 elements, each encoded big-endian.
        for (int i=0; i<writeArray.length; i+=intWriteChunkSize) {
            if (i + intWriteChunkSize > writeArray.length) {
                //if it's the last block and it's not aligned, then try to write less to avoid bufferarrayexception
                int remaining = writeArray.length - i;
                System.arraycopy(writeArray,i,writeInts, 0, remaining);
                writeBlockInts(index+i,remaining, writeInts, file);                
            }
            else {
                // otherwise grab full chunk
                System.arraycopy(writeArray,i,writeInts, 0, intWriteChunkSize);
                writeBlockInts(index+i,intWriteChunkSize, writeInts, file);
            }
        }
    }
    
    public void writeFloatsAsInts(final long index, final float[] writeArray, final int file) {
        for (int start = 0; start < writeArray.length; start+=floatWriteChunkSize) {
            if (start + floatWriteChunkSize > writeArray.length) {
                //if it's the last block and it's not aligned, then try to write less to avoid bufferarrayexception
                int leftover = writeArray.length - start;
                System.arraycopy(writeArray,start,writeFloats, 0, leftover);
                writeBlockFloatsAsInts(index+start,leftover, writeFloats, file);                
            }
            else {
                // otherwise grab full chunk
                System.arraycopy(writeArray,start,writeFloats, 0, floatWriteChunkSize);
                writeBlockFloatsAsInts(index+start,floatWriteChunkSize, writeFloats, file);
            }
        }
    }
    
    private void writeBlockInts(final long index, final int length, final int[] writeArray, final int file) {
        writeBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //print data to buffer
        try {
            for (int i=0; i<length; i++) {
                writeBuffer.putInt(writeArray[i]);
            }
        }
        catch (BufferOverflowException e) {
            //refill the buffer up to its limit
            writeBuffer.clear();
            for (int i=0; i<writeBuffer.limit() / 4; i++) {
                writeBuffer.putInt(writeArray[i]);
            }
        }
        writeBuffer.flip();
        
        //write buffer to file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 4) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + selectedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 4) + (file * fileStride);
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + mappedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
    }
    
    private void writeBlockFloatsAsInts(final long index, final int length, final float[] writeArray, final int file) {
        writeBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //print data to buffer
        try {
            for (int i=0; i<length; i++) {
                // The cast truncates toward zero and clamps to the int range. For example, 3.9f is
                // stored as 3 and 1e10f as 2147483647.
                writeBuffer.putInt((int)writeArray[i]);
            }
        }
        catch (BufferOverflowException e) {
            //refill the buffer up to its limit
            writeBuffer.clear();
            for (int i=0; i<writeBuffer.limit() / 4; i++) {
                writeBuffer.putInt((int)writeArray[i]);
            }
        }
        writeBuffer.flip();
        
        
        
        //write buffer to file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 4) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + selectedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 4) + (file * fileStride);
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + mappedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
    }
    
    //method public readFloats
    /*
        reads floats from file
    */
    public void readFloats(final long index, final int length, final int file, float[] readArray) {
        for (int start = 0; start < length; start+=floatChunkSize) {
            if (start + floatChunkSize > length) {
                //if it's the last block and it's not aligned, then try to read less to avoid bufferarrayexception
                int leftover = length - start;
                readBlockFloats(index+start,leftover, file, readFloats);
                System.arraycopy(readFloats,0,readArray,start, leftover);
            }
            else {
                // otherwise grab full chunk
                readBlockFloats(index+start,floatChunkSize, file, readFloats);
                System.arraycopy(readFloats,0,readArray,start, floatChunkSize);
            }
        }
    }
    
    //method private readBlockFloats
    /*
        reads floats from a block in the file
    */
    private void readBlockFloats(final long index, final int length, final int file, float[] readArray) {
        readBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //read bytes from file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 4) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + selectedFile.toString());
                return;
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 4) + (file * fileStride);
            //read buffer from file
            try {
                randomAccessFile.getChannel().read(readBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while reading from " + mappedFile.toString());
                return;
            }
        }
        
        //copy to output
        try {
            readBuffer.position(0);
            for (int i = 0; i < length; i++) {
                readArray[i] = readBuffer.getFloat();
            }
        }
        catch (BufferUnderflowException e) {
            //correct data amount if exception is thrown
            readBuffer.limit(readBuffer.capacity());
            readBuffer.position(0);
            for (int i = 0; i < readBuffer.limit() / 4; i++) {
                readArray[i] = readBuffer.getFloat();
            }
        }
    }
    
    //method public writeFloats
    /*
        writes floats to file
    */
    public void writeFloats(final long index, final float[] writeArray, final int file) {
        for (int start = 0; start < writeArray.length; start+=floatWriteChunkSize) {
            if (start + floatWriteChunkSize > writeArray.length) {
                //if it's the last block and it's not aligned, then try to write less to avoid bufferarrayexception
                int leftover = writeArray.length - start;
                System.arraycopy(writeArray,start,writeFloats, 0, leftover);
                writeBlockFloats(index+start,leftover, writeFloats,file);                
            }
            else {
                // otherwise grab full chunk
                System.arraycopy(writeArray,start,writeFloats, 0, floatWriteChunkSize);
                writeBlockFloats(index+start,floatWriteChunkSize, writeFloats, file);
            }
        }
    }
    
    private void writeBlockFloats(final long index, final int length, final float[] writeArray, final int file) {
        writeBuffer.clear();
        long absoluteIndex;
        Integer fileNumber;
        File selectedFile;
        
        //print data to buffer
        try {
            for (int i=0; i<length; i++) {
                writeBuffer.putFloat(writeArray[i]);
            }
        }
        catch (BufferOverflowException e) {
            //refill the buffer up to its limit
            writeBuffer.clear();
            for (int i=0; i<writeBuffer.limit() / 4; i++) {
                writeBuffer.putFloat(writeArray[i]);
            }
        }
        writeBuffer.flip();
        
        //write buffer to file
        if (reuseMappers) {
            //copy original file number to local variable
            fileNumber = (int)fileTable[file][0];
            selectedFile = (File)fileTable[file][1];
            //calculate absolute index
            absoluteIndex = (index * 4) + (fileNumber * fileStride);
            //switch file
            if (!currentFilePath.equals(selectedFile.toString())) {
                reopenFile(selectedFile);
            }
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + selectedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
        else {
            //calculate absolute index
            absoluteIndex = (index * 4) + (file * fileStride);
            //write buffer to file
            try {
                randomAccessFile.getChannel().write(writeBuffer, absoluteIndex);
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while writing to " + mappedFile.toString());
                throw new UncheckedIOException(e);
            }
        }
    }

    //method public close
    /*
        closes the file mapper and removes the mapped file
    */
    public void close() {
        if (mappedFile != null) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: closing memory to file mapper..." + mappedFile.toString());
        }

        //clear buffers
        readBuffer = null;
        writeBuffer = null;
        readBytes = null;
        writeBytes = null;
        readShorts = null;
        writeShorts = null;
        readInts = null;
        writeInts = null;
        readFloats = null;
        writeFloats = null;
        readDoubles = null;
        writeDoubles = null;
        
        //close random file access
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            }
            catch (IOException e) {
                ConsolePanel.writeLine("MEMORY TO FILE MAPPER: encountered IO exception while closing " + mappedFile.toString());
            }
            randomAccessFile = null;
        }

        //delete file
        if (mappedFile != null) {
            ConsolePanel.writeLine("MEMORY TO FILE MAPPER: removing mapped file");
            mappedFile.delete();
            int count = 0;
            // Polls every 100 ms. It gives up after the sixth retry, roughly 600 ms, logs the
            // failure and leaves the file on disk.
            while (mappedFile.exists()) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    // An interrupt only cuts one wait short. The loop still counts that attempt
                    // and keeps polling.
                    ConsolePanel.writeLine("MEMORY TO FILE MAPPER: deleting mapped file");
                }    
                count++;
                if (count > 5) {
                    ConsolePanel.writeLine("MEMORY TO FILE MAPPER: !!! unable to remove mapped file " + mappedFile);        
                    break;
                }                    
            }

            mappedFile = null;
        }
        ConsolePanel.writeLine("MEMORY TO FILE MAPPER: closed succesfully");
    }

}
