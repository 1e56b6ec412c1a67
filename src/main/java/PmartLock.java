import java.io.File;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * ロックファイルによる排他制御クラス
 */
public class PmartLock {


    /**
     * Single shared instance; the ID from the first getInstance call fixes the lock file name for
     * all later callers.
     */
    private static PmartLock pmartLock = null;

    private String lockFile = ".lock";
    private String lockFileID = "";
    private String lockDir = "";



   /**
    *
    * <p>Description: PmartLockクラスのコンストラクター</p>
    */
    private PmartLock(){
        super();
    }

   /**
    * <p>Description: ロックファイルを作成してロックする</p>
    *<p>1-1.すでにロックファイルが存在する場合は、ロックしない</p>
    *
    *<p>1-2.存在しない場合は、ロックファイルを作成する</p>
    *
    * @params  終了時にロックファイルを削除する場合、true を設定
    * @return  ロックに成功した時、true を返す。
    *           すでにロックされている時、または作成に失敗した時、false を返す。
    */
    public synchronized boolean Lock(boolean deleteOnExit){
    	
		// Path is lockDir + separator + ".lock" + ID; with no RegisterLockDir call lockDir is
		// empty, giving a path relative to the filesystem root.
		File lock = new File(this.getLockDir() + File.separator + this.lockFile+ this.lockFileID);

		try {
            // (Case 1) すでにロックファイルが存在する場合
            if (lock.exists()) {
                // すでに使用中(戻り値  false)
                return false;
            }


            // (Case 2) ロックファイルが存在しない場合

            // 生成するロックファイルのdeleteOnExit属性指定（デフォルト: 生成するロックファイル自体を終了時削除しない）
            if (deleteOnExit){
            	// Registered before the file exists; the JVM still deletes it at exit if it was
            	// created.
            	lock.deleteOnExit();
            }
            
            // ロックファイルを作成する。(成功時 true)
			return lock.createNewFile();
		}
		catch(IOException ioe){
			System.out.println(ioe);
			cat.error("  [err]                      ERROR : " + ioe + "(" + "02467010" + ")");
		}
		return false;
    }


   /**
    *
    * <p>Description: ロックディレクトリをセットします。</p>
    *
    * @params  ディレクトの名前
    */
	public void RegisterLockDir(String dirname){
		lockDir = dirname;
	}

    /**
     * <p>Description: ロックを解除する</p>
     *<p>1-1.ロックファイルを削除する</p>
     *
     * @return 削除できた場合: true
     *     削除できなかった場合: false
     */
    public synchronized boolean UnLock() {
      File lock = new File(this.getLockDir() + File.separator + this.lockFile + this.lockFileID);
      // Deletes regardless of which process created the lock; returns false if no file exists.
      return lock.delete();
    }


    /**
     * @params  s
     * @return  class
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //---JAKARTA CATEGORY---
    Category cat = Category.getInstance(PmartCodeChange.class.getName());


     /**
      * <p>Description: インスタンスを取得する</p>
      *
      * @params  ロックファイルID
      * @return  PmartLock
      */
     public static synchronized PmartLock getInstance(String lockfileid){

         if(pmartLock == null){
             pmartLock = new PmartLock();
             // A different ID passed later is ignored since the instance already exists.
             pmartLock.lockFileID = lockfileid;
         }
         return pmartLock;
     }


   /**
    * <p>Description: ロックディレクトリを取得する</p>
    *
    * @return  ロックディレクトリ
    */
     public String getLockDir(){
         return lockDir;
     }
 }
