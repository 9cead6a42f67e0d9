/*
 * Holds a disk's partition sizes in LBA sectors, a write-protect flag and a partitioning mode
 * chosen by enum position.
 */
package link;

public class DiskStatus {
    public enum Status{
        PUBLIC_ONLY,
        PUBLIC_SECURITY,
        CDROM_PUBLIC_ONLY,
        PUBLIC_PUBLIC_SECURITY,
        CDROM_PUBLIC_SECURITY,
        CDROM_ONLY
    };

    public long totalLBA;
    public long publicLBA;
    public long securityLBA;
    public long indLunLBA;
    public long reservAreaLBA;
    public char wp;

    public Status diskStatus = Status.PUBLIC_ONLY;

    public void setDiskStatus(int status){
        Status[] values = Status.values();
        // Out-of-range values such as -1 or 6 leave diskStatus unchanged, while 2 selects
        // CDROM_PUBLIC_ONLY.
        if(status>=0 && status<values.length)
            diskStatus = values[status];
    }

    public void setWp(char wp){
        this.wp = wp;
    }
}
