import java.io.DataOutputStream;

import org.apache.log4j.Category;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;

/**
 *<p>Description: Proxy認証Classクラス</p>
 */
public class PmartProxyAuth {

    public static final int BASIC = 0;

    private static String proxy_userid = null;
    private static String proxy_passwd = null;
    /**
     * Static and shared: one proxy credential set applies to every connection in the JVM.
     */
    private static String auth_header = null;

    // LOGﾌｧｲﾙ出力用 ﾃﾞｨﾚｰﾀ名
    private     static Category    cat = Category.getInstance(PmartUsrAuthEncode.class.getName());


   /**
    *
    * <p>Description:コンストラクター</p>
    */
    private PmartProxyAuth(){
        super();
    }


   /**
    * <p>Description:classForName</p>
    *
    * @params  s
    * @return  class
    */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


   /**
    *
    * <p>Description:Proxyの認証ヘッダーを返却する。</p>
    *
    * @params  なし
    * @return  返却文字列
    */
    public static String getProxyAuthHeader() {
         return auth_header;
    }



   /**
    *
    * <p>Description:Proxyの認証ヘッダーを書き込む。</p>
    *
    *<p>1-1.Schemeをチェックする。</p>
    *<p>  https の場合は書き込み不要</p>
    *
    *<p>1-2.Proxyの認証ヘッダーを書き込む。</p>
    *
    * @params  stream
    * @params  scheme
    */
    public static void setProxyAuthHeader(DataOutputStream stream, String scheme)
                throws Exception{

            // (Case 1) https の場合は書き込み不要
            if (scheme.equals("https")) {
               return;
            }

            // (Case 2)
            if (auth_header != null) {
                    // auth_header ends with LF, matching the LF line ends used in the CONNECT
                    // request.
                    stream.writeBytes(auth_header);
            }

    }


   /**
    *
    * <p>Description:プロキシ認証情報を使って認証ヘッダーを作成する。</p>
    *
    *<p>1-1.Proxyのユーザーを設定する。</p>
    *
    *<p>1-2.Basic認証ヘッダーを生成する。</p>
    *
    * @params  proxy_userid Proxyのユーザー
    * @params  proxy_passwd Proxyのパスワード
    * @params  authType 認証タイプ
    */
    public static void setProxyAuthInfo(String new_proxy_userid,
                                        String new_proxy_passwd,
                                        int authType) {

        proxy_userid = new_proxy_userid;
        proxy_passwd = new_proxy_passwd;

        // (Case 1 ) Proxyのユーザーがnullの時
        if(proxy_userid == null) {
          // Clearing the user also removes any previously built header.
          auth_header = null;
          return;
        }

        // (Case 2) Proxyのユーザーがnullでないとき
        try {
          String credentials = proxy_userid + ":" + proxy_passwd;
          CharacterEncoder encoder = new BASE64Encoder();
          // Uses the platform default charset for the credentials. The encoder breaks lines every
          // 76 characters; a header value takes none of them.
          String encoded_credentials = encoder.encode(credentials.getBytes()).replaceAll("[\r\n]", "");

          if (encoded_credentials != null) {
              auth_header = "Proxy-Authorization: Basic "
                      + encoded_credentials
                      + "\n";
          } else {
              auth_header = null;
          }
        } catch (Exception e) {
          // On failure auth_header keeps its previous value.
          cat.error("  [err]                      ERROR : " + e + " (" + "02463020" + ")");
        }

    }

}
