/*
 * Keeps a record of downgraded nodes in the t_downnode table of the database configured in
 * HsqlDBUtil, and reads it back one page at a time. initDB must run first to create the table.
 * saveDownNode inserts one row per call. getDownNodeByPage and countDownNode build the same
 * optional filters on creation time and name, so a caller can pair one page of rows with the total
 * count. Each method opens its own JDBC connection from the HsqlDBUtil settings, and the database
 * is the only state the calls share.
 */
package quararix.freequery.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.freequery.model.DownNode;
import quararix.util.CommonErrorCode;
import quararix.util.DateFormater;
import quararix.util.HsqlDBUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class DownNodeInfoManager {
    private static final Logger logger = Logger.getLogger(DownNodeInfoManager.class);
    /**
     * 创建表
     */
    public static void initDB(){

        try {
            Class.forName(HsqlDBUtil.driver);
            Connection conn= DriverManager.getConnection(HsqlDBUtil.url, HsqlDBUtil.username, HsqlDBUtil.pwd);
            logger.info("========connect to "+HsqlDBUtil.url+" OK==========");
            Statement stat = conn.createStatement();

            // The table is created only when absent, so calling initDB at every start keeps
            // existing rows. createTime is text in the fixed-width yyyy-MM-dd HH:mm:ss form that
            // saveDownNode writes, so comparing the strings in the queries orders them by time.
            stat.executeUpdate("create table  if not exists t_downnode(id VARCHAR(255) NOT NULL PRIMARY KEY,name VARCHAR(255)  NOT NULL, ip VARCHAR(255)  NOT NULL ,createTime VARCHAR(20)  NOT NULL )");
            logger.info("========create TABLE:t_downnode OK==============");
            stat.close();
            conn.close();
        } catch (Exception e) {
            // Any failure, including a missing driver class, is only logged, and the caller cannot
            // tell whether the table exists.
            logger.error(e,e);
        }
    }

    /**
     * 保存降级节点信息
     */
    public static String saveDownNode(String name,String ip){

        // Returns null on success and the SQL_ERROR code text on any failure, so callers test the
        // result for null instead of catching an exception.
        Date now=new Date();
        String opTime= DateFormater.dateToString("yyyy-MM-dd HH:mm:ss", now);
        try {
            Class.forName(HsqlDBUtil.driver);
            Connection conn=DriverManager.getConnection(HsqlDBUtil.url, HsqlDBUtil.username, HsqlDBUtil.pwd);
            logger.info("========connect to "+HsqlDBUtil.url+" OK==========");
            PreparedStatement prep = conn.prepareStatement("insert into t_downnode (id,name,ip,createTime) values(?,?,?,?)");
            // A fresh UUID is generated for every insert, so saving the same name and ip twice
            // gives two separate rows.
            prep.setString(1, UUIDGenerator.generate());
            prep.setString(2, name);
            prep.setString(3, ip);
            prep.setString(4, opTime);
            prep.executeUpdate();
            prep.close();
            logger.info("======== saveDownNode： "+name+"，"+ip+" sucess==============");
            conn.close();
        }catch (Exception e){
            logger.error(e,e);
            return CommonErrorCode.SQL_ERROR.toString();

        }

        return null;
    }

    /**
     * 获取降级节点信息列表
     * @param page 页面号 从1开始
     * @param pageSize  条数 最大100
     * @param startTime  可以为空
     * @param endTime  可以为空
     * @param search  可以为空
     */
    public static List<DownNode> getDownNodeByPage(int page,int pageSize,String startTime,String endTime,String search){
        List<DownNode> results = new ArrayList<DownNode>();
        try {

            // Only zero values are replaced. Page 0 becomes 1, pageSize 0 becomes 10, and anything
            // above 100 is cut to 100, so asking for 500 rows returns at most 100.
            if(page==0){
                page=1;
            }
            if(pageSize==0){
                pageSize=10;
            }
            if(pageSize>100){
                pageSize=100;
            }

            Class.forName(HsqlDBUtil.driver);
            Connection conn= DriverManager.getConnection(HsqlDBUtil.url, HsqlDBUtil.username, HsqlDBUtil.pwd);
            logger.info("========connect to "+HsqlDBUtil.url+" OK==========");

            // limit ? ? takes the offset and then the row count as parameters 1 and 2, which is
            // why the optional filter parameters start at 3. The 1=1 lets every optional clause
            // begin with and.
            String sql = "select limit ? ?  *  from t_downnode where 1=1 ";
            // Placeholders are numbered in the order the clauses are appended. With all three
            // filters, start, end and search get 3, 4 and 5. With only endTime it gets 3, and with
            // only search it also gets 3.
            int startIndex=2;
            if(!StringUtil.isNullOrEmpty(startTime)){
                startIndex++;
                sql=sql+"and createtime>= ? ";
            }
            int endIndex=startIndex;
            if(!StringUtil.isNullOrEmpty(endTime)){
                endIndex++;
                sql=sql+"and createtime<= ? ";
            }
            int searchIndex=endIndex+1;
            if(!StringUtil.isNullOrEmpty(search)){
                sql=sql+"and name like ? ";

            }
            //连接sql语句
            sql=sql+" order by createTime desc   ";
            PreparedStatement prep = conn.prepareStatement(sql);
            // The offset is (page-1)*pageSize. For example, page 3 with pageSize 20 skips 40 rows
            // and returns rows 41 to 60 of the newest-first order.
            prep.setInt(1,(page-1)*pageSize);
            prep.setInt(2,pageSize);
            if(!StringUtil.isNullOrEmpty(startTime)){
                prep.setString(startIndex,startTime);
            }
            if(!StringUtil.isNullOrEmpty(endTime)){
                prep.setString(endIndex,endTime);
            }
            if(!StringUtil.isNullOrEmpty(search)){
                // The search text is wrapped in % so it matches anywhere in the name, and any % or
                // _ in the caller's text also acts as a wildcard.
                prep.setString(searchIndex,"%"+search+"%");
            }

            ResultSet rs = prep.executeQuery();
            while (rs.next()) {
                // Columns are read by position, which relies on the id, name, ip, createTime order
                // fixed by the create table statement.
                String id=rs.getString(1);
                String name=rs.getString(2);
                String ip=rs.getString(3);
                String createTime=rs.getString(4);
                DownNode dn=new DownNode(id,name,ip,createTime);
                results.add(dn);
            }

            rs.close();
            prep.close();

            conn.close();

        }catch (Exception e){
            // On failure the list is returned empty, or holding the rows read so far; it is never
            // null.
            logger.error(e,e);
        }
        return results;
    }


    /**
     * Counts the rows that match the same filters as getDownNodeByPage, without paging, and
     * returns 0 both when nothing matches and on any failure.
     */
    public static int countDownNode(String startTime,String endTime,String search){

        try {

            Class.forName(HsqlDBUtil.driver);
            Connection conn= DriverManager.getConnection(HsqlDBUtil.url, HsqlDBUtil.username, HsqlDBUtil.pwd);
            logger.info("========connect to "+HsqlDBUtil.url+" OK==========");

            String sql = "select count(id)  from t_downnode where 1=1 ";
            // These indexes have no limit parameters in front of them. startTime is always 1,
            // endTime is 2 when startTime is set and 1 otherwise, and search follows whichever
            // came last. For example, startTime plus search gives 1 and 2.
            int startIndex=0;
            int endIndex=1;
            if(!StringUtil.isNullOrEmpty(startTime)){
                startIndex++;
                sql=sql+"and createtime>= ? ";
            }
            if(!StringUtil.isNullOrEmpty(endTime)){
                endIndex=endIndex+startIndex;
                sql=sql+"and createtime<= ? ";
            }
            int searchIndex=StringUtil.isNullOrEmpty(endTime)?startIndex+1:endIndex+1;
            if(!StringUtil.isNullOrEmpty(search)){
                sql=sql+"and name like ? ";

            }
            PreparedStatement prep = conn.prepareStatement(sql);

            if(!StringUtil.isNullOrEmpty(startTime)){
                prep.setString(1,startTime);
            }
            if(!StringUtil.isNullOrEmpty(endTime)){
                prep.setString(endIndex,endTime);
            }
            if(!StringUtil.isNullOrEmpty(search)){
                prep.setString(searchIndex,"%"+search+"%");
            }
            ResultSet rs = prep.executeQuery();

            int count=0;
            if (rs.next()) {
                count=rs.getInt(1);
            }

            rs.close();
            prep.close();

            conn.close();
            return count;

        }catch (Exception e){
            logger.error(e,e);
        }
        return 0;
    }
}
