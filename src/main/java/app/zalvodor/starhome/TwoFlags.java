package app.zalvodor.starhome;

/**
 * Plain pair of flags, set once in the constructor; the fields stay package-private and mutable.
 */
public class TwoFlags {
    //bol untuk tampil keterangan url foto
    boolean downloading;

    //bol untuk apakah bisa show item, jika seller tidak aktif/internet tidak aktif return false
    boolean downloadFailed;

    TwoFlags(boolean p_boltampil, boolean p_bulbisa){
        this.downloading = p_boltampil;
        this.downloadFailed = p_bulbisa;
    }
}
