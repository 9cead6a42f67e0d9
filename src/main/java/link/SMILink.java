package link;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import utils.Utilities;

/**
 * Java front end for the native token library. Native methods are synchronized, so calls through
 * one instance never overlap.
 */
public class SMILink {
    /**
     * doLBAFormat returns FAIL and RESVAREA_OVER itself. Any other code it returns comes from
     * setDiskCurrentModeWithLabel.
     */
    final int FAIL = 0;
    final int NO_FAIL = 1;
    final int MODE_NOT_SUPPORTED = 16;
    final int OPENDISK_FAIL = 17;
    final int RESVAREA_OVER = 18;
    final int SWWRITEPROTECT =19;
    final int CHOOSE_WRONG_OPTION = 20;
    public static String DLL_NAME = "ANFuToken";

    /**
     * Factor experimental de mínimo tiempo entre operaciones de escritura de área oculta
     * */
    public static double WAIT_WRITE_FACTOR = 1e-4;
    /**
     * Factor experimental de mínimo tiempo entre operaciones de lectura de área oculta
     * */
    public static double WAIT_READ_FACTOR = 5e-5;



    /**
     * Upper limit for the sector-buffer area. See getReservBufferSectorsSize.
     */
    private static final int MAX_BUFFER_SECTORS = 127;

    /**
     * Bytes per sector. 2048 sectors of 512 bytes make one MB, which is the factor used by toMB
     * and toLBA.
     */
    public static final int SECTOR_SIZE = 512;

    public SMILink(){
        super();
        // System.loadLibrary ignores repeated loads of the same library, so creating several
        // instances is allowed.
        System.loadLibrary(DLL_NAME);
    }
    /** Carga biblioteca y establece cantidad de timer plugs **/
    public synchronized native  boolean loadSMI();

    /** Obtiene el numero de serie del Token
     * @param  diskLetter letra del disco a comprobar
     * **/
    public synchronized native  String getSerialNumber(char diskLetter);

    /** Establece un numero de serie del Token
     * @param  diskLetter letra del disco a comprobar
     * @param serialNumber cadena con el numero de serie
     * **/
    public synchronized native  boolean
    setSerialNumber(char diskLetter, String serialNumber);

    /** Obtiene el nombre del chip del Token
     * @param  diskLetter letra del disco a comprobar
     * **/
    public synchronized native  String getChipName(char diskLetter) ;

    /** Inicia sesion en Token
     * @param password cadena con el password
     * @param diskLetter letra del disco a usar
     * @return true si la operación es exitosa
     * **/
    public synchronized native boolean login(String password, char diskLetter);

    /** Finaliza sesion en Token
     * @param diskLetter letra del disco a desactivar sesiones
     * **/
    public synchronized native boolean logout(char diskLetter);


    /** Obtiene informacion personalizada del sistema
     * @param  password (String)
     * @param  info (String)
     * @return char[] Arreglo de char
     *
     * **/
    public synchronized native  char[] /*arg=(password(String),info(String))*/ getSysInfo(String password, String info);


    /** Cambia password del Token
     * @param oldPassword cadena antigua
     * @param newPassword cadena nueva
     * @param newHint pista para recuperar la contraseña
     * @param diskLetter letra del disco a usar
     * @return true si la operación es exitosa
     * **/
    public synchronized native boolean /*arg=(old password(String),new password(String),new hint(String))*/
    changePassword(String oldPassword, String newPassword, String newHint, char diskLetter);


    /**
     * Obtiene la pista asociada al password
     *
     * @param diskLetter letra del disco a usar
     * @return String cuando el publico esta bloqueado devuelve la pista
     */
    public synchronized native String getHint(char diskLetter);



    /**
     * Retornar el token a su estado inicial eliminando la particion segura y/o el area reservada segun el caso
     * @param password cadena antigua
     * @param deletePartition usar modo de borrado
     * @param diskLetter letra del disco a usar
     * @return true si la operación es exitosa
     * */
    public synchronized native boolean clearPassword(String password, String deletePartition, char diskLetter);

    /**
     * Example: 4096 LBA gives 2.0 MB.
     */
    public static double toMB(long LBA) {
        return   LBA/2048d;
    }

    /**
     * Truncates toward zero. Example: 1.5 MB gives 3072 LBA, and anything below 1/2048 MB gives 0.
     */
    public static long toLBA(double MB) {
        return (long)(MB*2048d);
    }

    public synchronized native DiskStatus getDiskCurrentMode(char letter);

    private synchronized native int setDiskCurrentModeWithLabel(long publicLBA,long securityLBA,long indLunLBA,long reservAreaLBA, int diskStatus, char letter, String publicLabel, String securityLabel, String public0Label) ;

    /** Formatear Token
     * @param letter Letra del disco a interactuar
     * @param publicLBA Cantidad de sectores LBA deseable para la partición publica
     * @param securityLBA Cantidad de sectores  LBA deseable para la partición segura
     * @param indLunLBA  Cantidad de sectores LBA deseable para la partición independiente.
     * @param reservAreaLBA  Cantidad de sectores LBA deseable para el área reservada
     * @param diskStatus  Tipo de particioneo
     * @param publicLabel Etiqueta de la partición publica
     * @param securityLabel Etiqueta de la partición segura
     * @return Operación exitosa o fallida
    * */
    public int doLBAFormat(long publicLBA,long securityLBA,long indLunLBA,long reservAreaLBA, int diskStatus, char letter, String publicLabel, String securityLabel, String public0Label) {
        // The current mode is read only to bound the reserved area by totalLBA.
        DiskStatus dm = getDiskCurrentMode(letter);
        // The public partition must be non-empty. The secure and independent partitions may be
        // zero.
        if (publicLBA<= 0 || securityLBA<0 || indLunLBA <0)
            return FAIL;
        // A negative reserved area is treated as no reserved area, not rejected.
        if(reservAreaLBA<0)
            reservAreaLBA=0; //Establecer valor por defecto a reservAreaLBA=0
        // The reserved area must be strictly smaller than the whole disk.
        if (reservAreaLBA>=dm.totalLBA)
            return RESVAREA_OVER;

        return setDiskCurrentModeWithLabel(publicLBA,securityLBA,indLunLBA, reservAreaLBA, diskStatus, letter, publicLabel, securityLabel, public0Label );
    }

    public int doFormat(double publicMB,double securityMB,double indLunMB,double reservAreaMB, int diskStatus, char letter, String publicLabel, String securityLabel, String public0Label) {
        // Values are truncated by toLBA, so a publicMB below 1/2048 becomes 0 LBA and the call
        // returns FAIL.
        return doLBAFormat(toLBA(publicMB),toLBA(securityMB),toLBA(indLunMB),toLBA(reservAreaMB), diskStatus, letter, publicLabel, securityLabel, public0Label);
    }

    /** Cambiar Password
     * @param password Cadena del password existente
     * @param newPassword Cadena con el nuevo password
     * @param letter Letra del disco a interactuar
     * @return Operación exitosa o fallida
     * */
    public synchronized native boolean  forceChangePassword(String password, String newPassword, char letter);

    /** Obtener estado bloqueado del Token
     * @param letter Letra del disco a interactuar
     * @return true si el Token está bloqueado
     * */
    public synchronized native boolean getLockStatus(char letter);
    /**
     * Realizar desmontado seguro del token
     * @param letter Letra del disco al que se le aplica la operación
     * @return false cuando el Token se pudo cerrar de forma segura, true en otro caso
     */
    public synchronized native boolean doSafeRemove(char letter);

    public synchronized native char getRelatedLetter(char letter);

    public synchronized native String[] getFileList(char letter, String dir);

    /**
     * Copies a reserved-area directory into outputDir, recursing into subdirectories. Returns the
     * files written plus any empty directories created. Returns an empty array when outputDir does
     * not exist. Each listing entry is "name<TAB>info", and info "DIR" marks a directory.
     */
    public File[] readReservToDir(char letter, String dir, String outputDir ) {
        ArrayList<File> flist=new ArrayList<File>();
        String[] rf = getFileList(letter, dir);

        File outDir = new File(outputDir);
        if(outDir.exists()) {
            for (int i = 0; i < rf.length; i++) {
                String fi = rf[i];
                String[] split = fi.split("\t");
                String fname = split[0].trim();
                String finfo = split[1].trim();

                // Skips names that would resolve outside outputDir, such as ones climbing with
                // "..".
                if (!isInsideDir(outDir, new File(outDir.getAbsolutePath() + File.separator + fname))) {
                    System.err.println("Error: El archivo " + dir + fname + " de la particion oculta no corresponde al directorio " + outDir);
                    continue;
                }

                if(finfo.equals("DIR")) {
                    File fdir = new File(outDir.getAbsolutePath() + File.separator +  fname);
                    // An existing local directory is deleted and recreated, so old contents never
                    // mix with the copy. If deletion or creation fails, the entry is skipped
                    // without a message.
                    if(!fdir.exists() || Utilities.deleteDir(fdir)) {
                        if (fdir.mkdir()) {
                            // Reserved-area directory paths end in a backslash, and child names
                            // are appended directly.
                            File[] sub = readReservToDir(letter, dir + fname + "\\", fdir.getAbsolutePath());
                            // An empty directory is listed by itself, so callers still see that it
                            // was created.
                            if (sub.length == 0) {
                                flist.add(fdir);
                            }
                            for (int j = 0; j < sub.length; j++) {
                                flist.add(sub[j]);
                            }
                        }
                    }

                } else {
                    File file = new File(outputDir + File.separator + fname);
                    if(this.readFileReserv(letter,file.getAbsolutePath(),fname, dir)) {
                        flist.add(file);
                    } else {
                        System.err.println("Error: El archivo " + file + " no se pudo escribir a partir del archivo " + dir + fname + " de la particion oculta");
                    }
                }
            }
        }
        File[] arr = new File[flist.size()];
        return flist.toArray(arr);
    }

    /**
     * True only for strict descendants. The base itself gives false. Canonical paths resolve "..".
     * Appending the separator stops a sibling such as "out2" from matching base "out". Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return t.startsWith(prefix) && t.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uploads inputDir into the reserved area under dir, recursing into subdirectories. Returns
     * the reserved paths written plus empty directories. An existing entry is first deleted
     * non-recursively; if that fails, the entry is skipped.
     */
    public String[] writeReservFromDir(char letter, String inputDir, String dir ) {
        ArrayList<String> flist=new ArrayList<String >();
        File inDir = new File(inputDir);
        if(inDir.exists()) {
            File[] lf = inDir.listFiles();
            for (int i = 0; i < lf.length; i++) {
                File fi = lf[i];
                // Directory names get a trailing backslash for delete and create. The existence
                // check uses the bare name.
                String dirName = dir + fi.getName() + (fi.isDirectory()?"\\":"");
                if(! checkReservFileOrDirExist(letter,dir + fi.getName() )  ||  deleteFileOrDir(letter,dirName, false,"") ) {
                    if (fi.isDirectory()) {
                        if (createReservDir(letter, dirName)) {
                            String[] s = writeReservFromDir(letter, fi.getAbsolutePath(), dirName);
                            if (s.length == 0) {
                                flist.add(dirName);
                            }
                            for (int j = 0; j < s.length; j++) {
                                flist.add(s[j]);
                            }
                        }
                    } else if (fi.isFile()) {

                        getFileList(letter,dir);
                        if(writeFileToReserv(letter, fi, dir)) {
                            flist.add(dir + fi.getName());
                        }

                    }
                }

            }
        }
        String[] arr = new String[flist.size()];
        return flist.toArray(arr);
    }


    /**
     * An interrupt only ends the current sleep. It is printed and the interrupt status stays
     * cleared.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public synchronized native long getFileSize(char letter, String fileName);

    public synchronized native long getDirSize(char letter, String dir);

    public synchronized native long getReservOccupiedSize(char letter);

    public synchronized native long getReservFreeSize(char letter);

    public synchronized native boolean checkReservFileExist(char letter, String fileName);

    /**
     * Strips one trailing separator so "a\b\" and "a\b" check the same entry.
     */
    public synchronized  boolean checkReservFileOrDirExist(char letter, String fileName) {
        //TODO: verificar si es directorio anexando  "\\" al final
        if(fileName.endsWith(File .separator)) {
            fileName = fileName.substring(0,fileName.length() - File.separator.length());
        }
        return checkReservFileExist(letter, fileName);
    }

    public synchronized native  boolean createReservDir(char letter, String dir);

    /**
     * Escribir configuracion del area reservada del Token, si exitst anteriormente
     * se eliminara el contenido anterior
     * @param letter Letra del disco al que se le aplica la operación
     * @param size tamaño en bytes
     * @return false cuando el Token esta bloqueado o  no tiene area suficiente para
     *             acomodar la reserva solicitada
     */
    public synchronized native boolean initReserv(char letter, long size);

    /**
     * Eliminar archivo o diretorio de la particion oculta
     * @param letter Letra del disco al que se le aplica la operación
     * @param fileName nombre del archivo
     * @param recursive
     * @param protectionKey
     * @return false cuando el Token está bloqueado
     */
    public synchronized native boolean  deleteFileOrDir(char letter,String fileName,boolean recursive, String protectionKey);

    /**
     * Volcar archivo plano buffer a particion protegida
     * @param filePath Dirección absoluta al archivo
     * @param fileName nombre al archivo
     * @param letter Letra del disco al que se le aplica la operación
     * @param overwrite cuando existe el mismo archivo dentro del buffer protegido se sobreescribe
     * @param  protectionKey
     * @return false cuando el Token está bloqueado o el archivo no existe
     */
    private synchronized native boolean  writeFileToReserv(char letter, String filePath, String fileName, String dir, boolean overwrite, String protectionKey);

    /**
     * Fails before any native write when free space is short, or when the file name or existing
     * path contains characters isValidName rejects. Never overwrites an existing reserved file.
     */
    public  boolean writeFileToReserv(char letter, File file, String dir) {
        if(getReservFreeSize(letter)< file.length())
            return false;
        // Separators and the drive colon are removed, so only the path segments are checked.
        // Example: "C:\data\a.txt" is checked as "Cdataa.txt". This check applies only when the
        // file exists.
        if (file.exists() &&  !isValidName(file.getAbsolutePath().replace(""+File.separatorChar,"").replace(":","")))
            return false;
        if(!isValidName(file.getName()))
            return false;


        boolean r = writeFileToReserv(letter, file.getAbsolutePath(), file.getName(), dir,false, "");
        /**
         * Hay que esperar un tiempo obligado a la escritura
         */
        if (r) {
            String fn = dir + file.getName();
            // Waits at least 50 ms, scaled by size. Example: 1,000,000 bytes times 1e-4 gives 100
            // ms. Polling then continues every 50 ms and ends only once the file is reported to
            // exist.
            int min = Math.max(50, (int) (file.length()*WAIT_WRITE_FACTOR));
            sleep(min);
            do {
                sleep(50);
            } while (!checkReservFileOrDirExist(letter, fn));
        }

        return r;

    }

    /**
     * True when every character is a letter, a digit or one of isSign's characters. An empty
     * string passes. Backslash, slash and colon fail.
     */
    private boolean isValidName(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!Character.isLetterOrDigit(c) && !isSign(c)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Space is allowed. Path separators, colon and '~' are not.
     */
    private boolean isSign(char c) {
        return "!@#$%^&()_+-={}[]';,. ".indexOf(c)!=-1;
    }


    /**
     * Volcar archivo del buffer a particion protegida
     * @param buffer
     * @param fileName nombre al archivo
     * @param letter Letra del disco al que se le aplica la operación
     * @param overwrite cuando existe el mismo archivo dentro del buffer protegido se sobreescribe
     * @param  protectionKey
     * @return false cuando el Token está bloqueado o el archivo excede el tamaño disponible
     */
    private synchronized native boolean writeFileFromBufferToReserv(char letter, byte[] buffer, String fileName, String dir, boolean overwrite, String protectionKey);

    /**
     * Overwrites an existing entry. A non-empty dir must already exist in the reserved area, while
     * an empty dir needs no check.
     */
    public boolean writeFileFromBufferToReserv(char letter, byte[] buffer, String fileName, String dir ) {
        if(buffer.length> getReservFreeSize(letter))
            return false;
        if(!dir.isEmpty() &&  !checkReservFileOrDirExist(letter, dir))
            return false;
        if(!isValidName(fileName))
            return false;

        return writeFileFromBufferToReserv(letter, buffer, fileName, dir, true, "");
    }

    /**
     * Volcar archivo a particion protegida
     * @param filePath Dirección absoluta al archivo
     * @param fileName nombre al archivo
     * @param letter Letra del disco al que se le aplica la operación
     * @param overwrite cuando existe el mismo archivo dentro del buffer protegido se sobreescribe
     * @param  protectionKey
     * @return false cuando el Token está bloqueado o el archivo excede el tamaño disponible
     */
    private synchronized native boolean  saveFileReserv(char letter, String filePath, String fileName, String dir, boolean overwrite, String protectionKey);


    /**
     * Copies a reserved file to the local filePath. fileName is validated only when it exists in
     * the reserved area, and dir must pass isValidName once its separators are removed.
     */
    public boolean readFileReserv(char letter, String filePath, String fileName, String dir) {
        if(checkReservFileOrDirExist(letter,fileName) && !isValidName(fileName))
            return false;
        if(!isValidName(dir.replace("\\","")))
            return false;
        String fn = dir + fileName;
        // The size is read before copying so the poll below knows when the local file is complete.
        long fileSize = getFileSize(letter, fn);
        boolean r = saveFileReserv(letter, filePath, fileName, dir,true, "");
        /**
         * Hay que esperar un tiempo obligado a la escritura
         */

        if (r) {
            // Minimum 50 ms. Example: 4,000,000 bytes times 5e-5 gives 200 ms. Polling ends once
            // the local file exists and reaches fileSize.
            int min = Math.max(50, (int) (fileSize*WAIT_READ_FACTOR));
            sleep(min);
            do {
                sleep(50);
            } while (!(new File(filePath).exists() && new File(filePath).length()>=fileSize));
        }

        return r;
    }

    public synchronized native byte[] readFileReservToBuffer(char letter, String fileName, String dir, String protectionKey);

    public synchronized native byte[] 	readFileReservToSubBuffer(char letter, String fileName, String dir, long offset, long length, String protectionKey);

    /**
     * Cambiar password del area reservada
     * @param letter Letra del disco al que se le aplica la operación
     * @param oldPassword viejo
     * @param newPassword nuevo
     * @return false cuando el Token está bloqueado
     */
    public synchronized native  boolean changeReservPassword(char letter, String oldPassword, String newPassword);

    /**
     * Establecer pista del area reservada
     * @param letter Letra del disco al que se le aplica la operación
     * @param hint pista
     * @return false cuando el Token está bloqueado
     */
    public synchronized native  boolean setReservHint(char letter, String hint);

    /**
     * Obtener pista del area reservada
     * @param letter Letra del disco al que se le aplica la operación
     * @return null cuando el Token está bloqueado
     */
    public synchronized native   String getReservHint(char letter);


    /**
     * Obtener tamaño del area reservada
     * @param letter Letra del disco al que se le aplica la operación
     */
    public synchronized native int getReservSize(char letter);

    /**
     * Volcar sectores del area reservada a buffer en memoria
     * @param letter Letra del disco al que se le aplica la operación
     * @param startSector Desplazamiento inicial dentro del area reservada
     * @param length tamaño en sectores
     * @return null cuando el Token está bloqueado o no exite area reservada
     *               o esta seleccionado un tamaño de zona reservada
     *               con cero sectores utilizables en el heap
     */

    private synchronized native byte[] readReservSectorsToBuffer(char letter, int startSector, int length);

    /**
     * Bounds are counted in sectors. Example: with 127 usable sectors, start 100 and length 27 is
     * allowed, but length 28 returns null. Negative arguments are not checked here.
     */
    public byte[] readHiddenSectorsToBuffer(char letter, int startSector, int length) {
        if(startSector+length>getReservBufferSectorsSize(letter)) {
            return null;
        }
        return readReservSectorsToBuffer(letter,startSector, length);
    }

    /**
     * Volcar buffer de memoria a sectores del area reservada
     * @param letter Letra del disco al que se le aplica la operación
     * @param buffer datos a escribir
     * @param startSector Desplazamiento inicial dentro del area reservada
     * @return false cuando el Token está bloqueado o el buffer excede
     *               el espacio disponible de escritura
     */
    private synchronized native boolean  writeReservSectorsFromBuffer(char letter, int startSector, byte[] buffer);

    /**
     * With writeComplete, the whole buffer must fit or nothing is written. Otherwise the buffer is
     * cut to the sectors that remain. Example: 127 usable sectors and start 120 keep 7 * 512 =
     * 3584 bytes.
     */
    public boolean writeReservSectorsFromBuffer(char letter, int startSector, byte[] buffer, boolean writeComplete) {
        if(writeComplete) {
            if(startSector*SMILink.SECTOR_SIZE+buffer.length<=getReservBufferSectorsSize(letter)*SMILink.SECTOR_SIZE) {
                return writeReservSectorsFromBuffer(letter,startSector, buffer);
            } else return false;
        } else {
            // A startSector above the usable size makes bytes negative, and Arrays.copyOf then
            // throws.
            int bytes = SMILink.SECTOR_SIZE*(getReservBufferSectorsSize(letter)-startSector);
            if(buffer.length <= bytes )
                return writeReservSectorsFromBuffer(letter,startSector,  buffer);
            return  writeReservSectorsFromBuffer(letter, startSector, Arrays.copyOf(buffer,bytes));
        }
    }

    /**
     * One reserved sector is excluded and the result is capped at MAX_BUFFER_SECTORS. Example:
     * size 50 gives 49, 1000 gives 127, and 0 gives -1.
     */
    public int getReservBufferSectorsSize(char letter) {
        return Math.min(getReservSize(letter)-1, MAX_BUFFER_SECTORS);
    }

    public synchronized native  boolean  writeToCDROM(String folder, boolean crc, char diskLetter);

    public synchronized native char[] getCDROMLetter();


    public static  boolean format(String unit) {
          if(unit!=null) {
            try {
                // Runs a Windows quick NTFS format with the fixed volume label. Separators are
                // removed, so "E:\" becomes "E:".
                Process proc = Runtime.getRuntime().exec(String.format("cmd /c format.com %s /BACKUP /FS:NTFS /Q /X /V:SECURE-TOKEN", unit.replace(File.separator,"")));
                proc.waitFor();
                InputStream is = proc.getInputStream();
                // Only output already buffered after the process exits is read.
                byte[] arr = new byte[is.available()];
                is.read(arr, 0, arr.length);
                String error = new String(arr);
                System.out.println(error);
                // True only on exit code 0. A null unit or an exception gives false.
                return proc.exitValue()==0;
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }}

        return false;
    }


}
