/*
 * Moves each file named in a vector into one target directory by renaming it, keeping the file
 * name and replacing any existing file of that name.
 */
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class PmartMoveFile {



   /**
    * ファイルを移動する。
    * <p>引数で、移動元のパスフルファイル名のVectorオブジェクトと
    * 移動先のディレクトリを受け取り、指定したディレクトリに
    * ファイルを移動する。</p>
    * @params Vectorオブジェクト
    * @params 移動先ディレクトリ名
    * @return 0:正常終了、-1:ファイルの移動に失敗
    * */
    public int moveFile(Vector vFileNames, String pathDir) {

       Enumeration eFNs = vFileNames.elements();
       String nameRemoved = new String();
       String nameNew = new String();
       File oldFile;
       File newFile;

       while(eFNs.hasMoreElements()) {
          //移動元のファイル名と先のディレクトリから
          //移動先のファイル名を作る。
          nameRemoved = (String) eFNs.nextElement();
          // The new path keeps everything from the last separator on, so "/a/b/x.txt" with "/dest"
          // gives "/dest/x.txt"; a name without a separator makes substring(-1) throw.
          nameNew = pathDir + nameRemoved.substring(nameRemoved.lastIndexOf(File.separator));
          if (nameRemoved.equals(nameNew)) {
             continue;
          }
          //移動元ファイルと移動先ファイルの生成
          oldFile = new File(nameRemoved);
          newFile = new File(nameNew);
          //すでに存在する場合は消しておく
          if (newFile.exists()) {
             // The existing target is removed first, so renameTo never finds a file already in
             // place.
             newFile.delete();
          }
          // Stops at the first failed rename and returns -1; files moved before it stay moved.
          if (oldFile.renameTo(newFile) == false) {
             //ファイルが移動できない。
             return -1;
          }
       }
       return 0;

    }//moveFile


}//PmartMoveFile
