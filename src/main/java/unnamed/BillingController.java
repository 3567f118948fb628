/*
 * Runs a purchase: a table of item rates, built from SmsSendForm.pendingMessages entries, is kept
 * in memory in itemData and written to the "Billing_rms" record store. The four-argument
 * constructor must run before purchase, since it creates the shared instance, sizes the table and
 * record buffer and seeds the store on first use. purchase reloads the table from the buffer, asks
 * a billing server over HTTP for user and pay-type data, and saves the first pay type into the
 * item's row. It then gets the user's consent through modal forms and pays either by an HTTP pay
 * request or through SmsSendForm's message flow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements the listener interfaces so the shared instance can be the command listener of every
 * form shown here; each command sets AppUtil.dialogDone, which the waiting code polls.
 */
public final class BillingController implements CommandListener,ItemStateListener,
Runnable{

    /**
     * Set from the user-info reply; while it is non-null, connectGprs skips the user lookup. Sent
     * together with opId as the inf parameter.
     */
    private String userId;

    private String opId;

    /**
     * Item index padded by AppUtil.padLeft(i, 3); used as the gameitem key suffix and parsed back
     * to an int by startPurchaseFlow.
     */
    private String itemNo;

    /**
     * One row per item index 0 to itemCount, with four columns: the code from the rate entry, the
     * rate value, the item id and the item text (see loadItemData); after a server query, purchase
     * overwrites the item's row from payTypes[0].
     */
    public static String[][] itemData;

    /**
     * Pay types from the last item query, one row per type with six columns taken from the reply's
     * comma fields; payTypeCount holds its row count.
     */
    private String[][] payTypes;

    private int payTypeCount;

    /**
     * Comma fields of the last pay reply; field 2 from character 4 on reads "0" on failure, and
     * field 3 then holds the message shown.
     */
    public String[] billingReply;

    private static RecordStore recordStore = null;

    /**
     * In-memory copy of the record: syncRecords reads from it, and the write stream is given this
     * array together with record id 1.
     */
    public static byte[] recordData;

    public static int recordSize;

    /**
     * True once itemData holds real values; it is written first in the record, so a zeroed buffer
     * reads false and triggers loadItemData.
     */
    private static boolean loaded;

    public static Display display = BaseScreen.display;

    /**
     * "1" or "0" from the constructor's last flag, sent as the test parameter of the user lookup.
     */
    private static String testMode;

    /**
     * Row of payTypes that tryMessagePay sends; reset to 0 at the start of each purchase.
     */
    private static int payTypeIndex;

    /**
     * Code and rate value of the item's rate entry joined together; sent as the smbody prefix
     * before itemNo.
     */
    private static String selectedRate;

    private Form statusForm = new Form("網路連線中");

    private String version = "1.0";

    private static final String progressMessages[] = {
        "初始化中...\n",
        "使用者資訊讀取中...\n", 
        "金流資訊獲取中...\n", 
        "金流資訊傳送中...\n"
    };

    private static final String payPrompts[] = {
        "此商品價格為",
        "請問是否購買"
    };

    /**
     * Static, so a purchase called with a null s keeps the prefix from the previous call.
     */
    private static String messagePrefix = "";

    /**
     * Only ever set to true, so after one failed load every later purchase returns false at once.
     */
    private static boolean itemLoadFailed = false;

    /**
     * When false, appendProgress does nothing.
     */
    private boolean showProgress;

    public static BillingController instance;

    public BillingController()
    {
        showProgress = true;
    }

    /**
     * i is the record size in bytes and mcDataSize the highest item index; flag turns progress
     * screens on, and flag1 selects test mode.
     */
    public BillingController(int i, int mcDataSize, boolean flag, boolean flag1)
    {
        showProgress = true;
        initStore(i, mcDataSize);
        testMode = flag1 ? "1" : "0";
        showProgress = flag;
    }

    /**
     * Opens the store, creating it if needed; only when it has no records does it add a zeroed
     * record of recordSize bytes, fill itemData from the bundled entries and write it. A missing
     * entry throws, which is reported, and the finally still closes the store.
     */
    private static void initStore(int recordSize, int itemCount)
    {
        try
        {
            instance = new BillingController();
            // itemCount + 1 rows, so indices 0 through itemCount are valid.
            itemData = new String[itemCount + 1][4];
            openRecordStore(true);
            BillingController.recordSize  = recordSize;
            recordData = new byte[BillingController.recordSize];            
            int j = recordStore.getNumRecords();
            if (j < 1)  //新的Record Store 需要建立第一筆 裡面是個0
            {
                recordStore.addRecord(recordData, 0, BillingController.recordSize);
                recordData = recordStore.getRecord(1);
                loaded = true;
                for (int i = 0; i < itemData.length; i++)
                {
                    String gameItem =  (String)SmsSendForm.pendingMessages.get("gameitem"+ AppUtil.padLeft(i,3));
                    String itemNo = gameItem.substring( gameItem.indexOf("=") + 1,gameItem.indexOf(","));
                    String thisRate = (String)SmsSendForm.pendingMessages.get("rate-" + itemNo);
                    // With a rate "a/xC,9" the slash is at 1, so the code runs from 3 to the
                    // comma: "C"; column 1 gets "9". A game item "k=ID,Name" gives item id "ID",
                    // looked up as "rate-ID", and text "Name".
                    String codeNR = thisRate.substring(thisRate.indexOf("/") + 2,thisRate.indexOf(","));
                    itemData[i][0] = codeNR;
                    itemData[i][1] = thisRate.substring(thisRate.indexOf(",") + 1 ,thisRate.length());
                    itemData[i][2] = gameItem.substring( gameItem.indexOf("=") + 1,gameItem.indexOf(","));
                    itemData[i][3] = gameItem.substring(gameItem.indexOf(",") + 1 , gameItem.length());
                }

                // Saves the freshly built table with the loaded flag set to true.
                syncRecords(true);  

                for (int i = 0; i < itemData.length; i++)
                {
                    for (int j1 = 0; j1 < itemData[i].length; j1++)
                    {
                        System.out.println(" init  資料初始化 ItemData["+i+"][" + j1 + "]=" + itemData[i][j1]);
                    }
                }


            }
        }
        catch (Exception exception)
        {
            System.out.println("init-->" + exception.toString());
            showMessage("init-->" + exception.toString());
        }
        finally
        { 
            // Undoes every open of the store, so recordStore is null again and later opens start
            // fresh.
            closeRecordStore(false);
        }
    }

    /**
     * Rebuilds itemData from the bundled entries the same way initStore does; any missing or
     * malformed entry blanks every row with empty strings and sets itemLoadFailed. The rebuilt
     * table is not written back here.
     */
    private static void loadItemData()
    {
        loaded = true;
        try
        {
            for (int i = 0; i < itemData.length; i++)
            {
                String gameItem =  (String)SmsSendForm.pendingMessages.get("gameitem"+ AppUtil.padLeft(i,3));
                String itemNo = gameItem.substring( gameItem.indexOf("=") + 1,gameItem.indexOf(","));
                String thisRate = (String)SmsSendForm.pendingMessages.get("rate-" + itemNo);
                String codeNR = thisRate.substring(thisRate.indexOf("/") + 2,thisRate.indexOf(","));
                itemData[i][0] = codeNR;
                itemData[i][1] = thisRate.substring(thisRate.indexOf(",") + 1 ,thisRate.length());
                itemData[i][2] = gameItem.substring( gameItem.indexOf("=") + 1,gameItem.indexOf(","));
                itemData[i][3] = gameItem.substring(gameItem.indexOf(",") + 1 , gameItem.length());
            }

        }
        catch (Exception exception2)
        {
            showMessage("can't fined SNS Data in the jar!");
            itemLoadFailed = true;
            for (int i = 0; i < itemData.length; i++)
            {
                itemData[i][0] = "";
                itemData[i][1] = "";
                itemData[i][2] = "";
                itemData[i][3] = "";
            }

        }

    }

    /**
     * flag false reads the table from recordData; true writes it. Layout: one boolean, then four
     * UTF strings per row in row order, so readers and writers depend on the same itemData.length.
     * The written form must fit in recordSize bytes. A read error or a false flag falls back to
     * loadItemData.
     */
    private static void syncRecords(boolean flag)
    {
        DataInputStream datainputstream = null;
        if (!flag)
        {
            try
            {
                datainputstream = openInputStream(0);
                loaded = datainputstream.readBoolean();
                for (int i = 0; i < itemData.length; i++)
                {
                    itemData[i][0] = datainputstream.readUTF();
                    itemData[i][1] = datainputstream.readUTF();
                    itemData[i][2] = datainputstream.readUTF();
                    itemData[i][3] = datainputstream.readUTF();
                }

                if (!loaded)
                {
                    loadItemData();
                }
            }
            catch (Exception exception)
            {
                System.out.println("Load Record Exception->" + exception.toString());
                loadItemData();
            }
            finally
            {
                try
                {
                    datainputstream.close();
                }
                catch (Exception exception2)
                {
                    System.out.println("Load close() Exception->" + exception2.toString());
                }
            }

        }
        else  //更新 將資料寫入
        {
            DataOutputStream dataoutputstream = null;
            try
            {
                // Offset 0, so the layout starts where openInputStream(0) reads from.
                dataoutputstream = openOutputStream(0);
                // Always written as true, marking the record as filled.
                dataoutputstream.writeBoolean(true);
                for (int i = 0; i < itemData.length; i++)
                {
                    dataoutputstream.writeUTF(itemData[i][0]);
                    dataoutputstream.writeUTF(itemData[i][1]);
                    dataoutputstream.writeUTF(itemData[i][2]);
                    dataoutputstream.writeUTF(itemData[i][3]);

                }

            }
            catch (Exception exception1)
            {
                System.out.println(" Store Recore Exception->" + exception1.toString());

            }                        
            finally
            {
                try
                {
                    dataoutputstream.close();
                }
                catch (Exception exception3)
                {
                    System.out.println("寫入資訊時錯誤 "+exception3.toString());
                }
            }

        }
    }

    /**
     * Shows progress messages i down to 0 on statusForm; for example, i = 2 lists messages 2, 1,
     * 0. i must lie in 0 to 3.
     */
    private void appendProgress(int i)
    {
        if(showProgress)
        {
            switchDisplay(statusForm);
            statusForm.append(progressMessages[0]);
            statusForm.deleteAll();
            for (int j = i; j > -1; j--)
            {
                statusForm.append(progressMessages[j]);
            }
        }
    }

    /**
     * The result depends only on the item query, since flag is overwritten; a failed user lookup
     * still lets the item query run with whatever opId and userId are held.
     */
    private boolean connectGprs()
    {
        boolean flag = false;
        try
        {
            appendProgress(1);  
            if(userId == null)
            {
                flag = fetchUserInfo(); //取得用戶資訊
            }
            appendProgress(2);
            flag = fetchItemInfo(); //取得金流資訊
        }
        catch(Exception exception)
        {
            flag = false;
            System.out.println("doGprsMode is Fail");
        }
        return flag;
    }

    /**
     * Lists the pay-type names and blocks, polling every 200 ms, until a command sets
     * AppUtil.dialogDone. It then returns AppUtil.choiceResult, which starts at the negative
     * choice value.
     */
    private int selectPayType()
    {
        int i = 0;
        Form form = new Form("資訊");
        Command command = new Command("確認", 4, 1);
        form.addCommand(command);
        form.setCommandListener(instance);
        switchDisplay(form);
        AppUtil.secondChoiceGroup = new ChoiceGroup("請選擇付費方式", Choice.EXCLUSIVE);
        for (i = 0; i < payTypeCount; i++)
            AppUtil.secondChoiceGroup.append(payTypes[i][1], null);

        form.append(AppUtil.secondChoiceGroup);
        AppUtil.choiceResult = PayChoice.getNegativeChoice();
        for (; !AppUtil.dialogDone;)
            AppUtil.sleep(200L);

        return AppUtil.choiceResult;
    }

    /**
     * i is the item index and s an optional line shown before each price prompt; returns true when
     * a payment path reports success. The caller's screen is restored at the end, except on the
     * two early returns.
     */
    public final boolean purchase(Display display1, Canvas canvas, int i, String s)
    {
        boolean flag = false;
        if (s != null)
            messagePrefix = s + "\n";
        payTypeIndex = 0;  //選擇的付費類型
        selectedRate = ""; //選擇的費率
        display = display1;
        // Saved so the caller's screen comes back after the dialogs.
        Displayable debitOptionHandler = display.getCurrent();
        new Thread(instance).start();
        if (i >= itemData.length || i < 0)
        {
            showMessage("錯誤的商品編號,此商品不存在");  //檢查 商品編號有存在
            return false;
        }
        else //開始進行 瀏覽金流 
        {
           itemNo = AppUtil.padLeft(i,3) ;
           // Reloads the table from the buffer, or from the bundled entries if the buffer holds no
           // saved table.
           syncRecords(false);  //不是在更新
           if(itemLoadFailed)
           {
               return false;
           }else
           {
               appendProgress(0);
               if(connectGprs())//進行ＧＲＰＳ連線
               {
                   appendProgress(3);
                   for (int j = 0; j < itemData.length; j++)
                   {
                      for (int l = 0; l < itemData[j].length; l++)
                        System.out.println(" 更新 前 ItemData[" + j + "][" + l + "]=" + itemData[j][l]);
                   }
                   // Stores the first pay type's code, rate, name and text in the item's row and
                   // saves it, so the offline branch below shows the server's last price for this
                   // item.
                   itemData[i][0] = payTypes[0][3];
                   // For example, "12345" becomes "12".
                   itemData[i][1] = payTypes[0][4].substring(0 ,payTypes[0][4].length() - 3); //去掉最後三個字元
                   itemData[i][2] = payTypes[0][1];
                   itemData[i][3] = payTypes[0][2];
                   syncRecords(true);  // 把費率資訊 更新 寫入記錄
                   for (int j = 0; j < itemData.length; j++)
                   {
                      for (int l = 0; l < itemData[j].length; l++)
                        System.out.println(" 連線後更新ItemData[" + j + "][" + l + "]=" + itemData[j][l]);
                   }
                   boolean flag3;
                   // One pay type: confirm, then use the message flow. Two: offer type 1 through
                   // the HTTP pay request, falling back to type 0 by message. Any other count: let
                   // the user pick; choice 0 or a failed HTTP pay uses the message flow.
                   switch(payTypeCount)
                   {
                   case 1:
                       if (flag3 = confirm(new StringBuffer().append(messagePrefix).append(payPrompts[0]).append(payTypes[0][2]).append(":").append(payTypes[0][1]).append("\n").append(payPrompts[1]).toString(), false))
                       {
                           flag = startPurchaseFlow();
                       }else
                       {
                           flag = false;
                           showMessage("扣款失敗,可能是網路不穩定,或取消商品.請再次嘗試購買");
                       }
                       break;                       
                   case 2:
                       flag3 = confirm(new StringBuffer().append(messagePrefix).append(payPrompts[0]).append(payTypes[1][2]).append(":").append(payTypes[1][1]).append("\n").append(payPrompts[1]).toString(), false);
                       // Set so tryMessagePay sends row 1.
                       payTypeIndex = 1;
                       if(flag3)
                       {
                           if(tryMessagePay())
                           {
                               flag = true;
                           }else //選用別的 金流
                           {  
                               boolean flag3a;
                               flag3a = confirm("由於網路連線不正常,因此改用簡訊附費方式\n"+messagePrefix + payPrompts[0] + payTypes[0][2] + ":" + payTypes[0][1] + "\n" + payPrompts[1], false);
                               if(flag3a)
                               {
                                   flag = startPurchaseFlow(); //sms 計費 
                               }else
                               {
                                   flag = false;
                                   showMessage("扣款失敗,可能是網路不穩定,或取消商品.請再次嘗試購買");
                               }
                           }
                       } else
                       {
                           flag = false;
                           showMessage("扣款失敗,可能是網路不穩定,或取消商品.請再次嘗試購買");
                       }
                       break;

                   default:
                       payTypeIndex = selectPayType();
                       flag3 = true;
                       // Short-circuit: tryMessagePay runs only for a non-zero choice.
                       if(payTypeIndex == 0 || !tryMessagePay())
                          flag = startPurchaseFlow();
                       else
                           flag = flag3;
                       break;
                   
                   }
                   for (int i1 = 0; i1 < payTypes.length; i1++)
                   {
                     for (int j1 = 0; j1 < payTypes[i1].length; j1++)
                     {
                        System.out.println("ItemPayType[" + i1 + "][" + j1 + "]=" + payTypes[i1][j1]);
                     }
                   }
               }else
               {
                 // Server query failed: the price comes from the saved row of this item.
                 appendProgress(3);
                 boolean flag4a;
                 flag4a = confirm(new StringBuffer().append(messagePrefix).append(payPrompts[0]).append(itemData[i][3]).append(":").append(itemData[i][2]).append("\n").append(payPrompts[1]).toString(), false);
                 if(flag4a)
                 {
                     flag = startPurchaseFlow(); //sms 計費
                 }else
                 {
                     flag = false;
                      showMessage("扣款失敗,可能是網路不穩定,或取消商品.請再次嘗試購買");
                 }
               }
           }
        }
        // Cleared so the next wait on dialogDone blocks until a new command.
        AppUtil.dialogDone = false;
        switchDisplay(debitOptionHandler);        
        return flag;
    }

    //plugin 連線 
    private boolean fetchUserInfo()
    {
        // Asks the server for the user; a reply of "-1" means failure. Otherwise the third ';'
        // field holds key=opId,userId; for example, "a;b;x=7,u9" gives opId "7" and userId "u9".
        // Any exception yields false, because the finally returns the flag.
        String TheData;  //存放 回傳訊息 
        boolean userFlag = false;

        try
        {
            TheData = AppUtil.fetchString("http://billing.example/igb/api/?ac=userinfo" + "&ver=" + version + "&test=" + testMode, 0, 0);
            System.out.println("TheData=" + TheData);
            if(TheData.equals("-1"))   //判斷是否回傳 -1
            {
                userFlag = false;
            }else
            {
                userFlag = true;
                String origData[] = AppUtil.split(TheData, ';');
                opId = origData[2].substring(origData[2].indexOf("=") + 1,origData[2].indexOf(","));
                userId = origData[2].substring(origData[2].indexOf(",") + 1,origData[2].length());
                System.out.println("OPID=" + opId);
                System.out.println("UserID=" + userId);
            }
        }
        catch(Exception exception)
        {
            System.out.println("getUid-->" + exception.toString());
            userFlag = false;
        }
        finally
        {
            return userFlag;
        }

    }

    //plugin 連線 
    private boolean fetchItemInfo()
    {
        // Builds selectedRate from the item's rate entry ("a/xC,9" gives "C9"), then queries the
        // pay types. Reply fields are split on ';': field 1 is the type count, field 2 the first
        // type as key=v,a,b,c,d, and each further type i sits in field 2 + i with six comma parts,
        // e.g. "s;2;t=A,B,C,D,E;t=F,G,H,I,J,K".
        String origData[] = null;
        String TheData = "";
        boolean fetchFlag = false;
        try
        {
            String gameItem =  (String)SmsSendForm.pendingMessages.get("gameitem"+itemNo);
            String rateId = gameItem.substring( gameItem.indexOf("=") + 1,gameItem.indexOf(","));
            String thisRate = (String)SmsSendForm.pendingMessages.get("rate-" + rateId);  //取得費率
            selectedRate = thisRate.substring(thisRate.indexOf("/") + 2,thisRate.indexOf(",")) + thisRate.substring(thisRate.indexOf(",") + 1, thisRate.length());             
            System.out.println("SelectRate="+selectedRate);

            TheData = AppUtil.fetchString("http://billing.example/igb/api/?do=query&ac=smbody&smbody=" + selectedRate + itemNo + "&ver=" + version + "&inf=" + opId + "," + userId,0,1);
            System.out.println("TheData=" + TheData);
            if(TheData.equals("-1"))
            {
               fetchFlag = false;
            }else
            {
                origData = AppUtil.split(TheData, ';');
                String billinfoData[] = AppUtil.split( origData[2], ',');
                // A count below 1 ends in an exception and false, since the single-type branch
                // writes row 0; a non-numeric count fails the same way.
                payTypeCount = Integer.parseInt(origData[1]);
                payTypes = new String[Integer.parseInt(origData[1])][6];
                if(payTypeCount > 1)
                {
                  for(int i = 0; i < Integer.parseInt(origData[1]); i++)
                  {
                     if(i == 0)
                     {
                     payTypes[0][0] = billinfoData[0].substring(billinfoData[0].indexOf("=") + 1,billinfoData[0].length());
                     payTypes[0][1] = billinfoData[1];
                     payTypes[0][2] = billinfoData[2];
                     payTypes[0][3] = billinfoData[3]; 
                     payTypes[0][4] = billinfoData[4];
                     payTypes[0][5] = "";
                     }else
                     {
                        String oneCar[] = AppUtil.split(origData[3 + (i - 1)], ',');
                        payTypes[0 + i][0] = oneCar[0].substring(oneCar[0].indexOf("=") + 1,oneCar[0].length());
                        payTypes[0 + i][1] = oneCar[1];
                        payTypes[0 + i][2] = oneCar[2];
                        payTypes[0 + i][3] = oneCar[3]; 
                        payTypes[0 + i][4] = oneCar[4];
                        payTypes[0 + i][5] = oneCar[5];

                     }
                  }
                }else
                {
                    payTypes[0][0] = billinfoData[0].substring(billinfoData[0].indexOf("=") + 1,billinfoData[0].length());
                    payTypes[0][1] = billinfoData[1];
                    payTypes[0][2] = billinfoData[2];
                    payTypes[0][3] = billinfoData[3]; 
                    payTypes[0][4] = billinfoData[4];
                    payTypes[0][5] = "";
                }
                fetchFlag = true;
            }
        }
        catch(Exception exception)
        {
            System.out.println("Analyze-->" + exception.toString());
            fetchFlag = false;
        }
        finally
        {
            return fetchFlag;
        }
    }

    private boolean startPurchaseFlow()
    {
        // Hands the item index, parsed back from itemNo, to the message flow and returns its
        // result.
        return new SmsSendForm().sendMessage(display,Integer.parseInt(itemNo));
    }

    private boolean tryMessagePay()
    {
        // Sends the chosen pay type's six fields, comma-joined with a trailing comma and
        // URL-encoded as UTF-8, plus smbody, inf and ver. Fails on an exception, or when reply
        // field 2 from character 4 on is "0"; for example, "a,b,xxxx0,msg" shows "msg".
        boolean msgFlag = true;
        try
        {
            String billinginfo = (new StringBuffer().append(AppUtil.urlEncode(payTypes[payTypeIndex][0]+","+payTypes[payTypeIndex][1]+","+payTypes[payTypeIndex][2]+","+payTypes[payTypeIndex][3]+","+payTypes[payTypeIndex][4]+","+payTypes[payTypeIndex][5]+",","UTF8"))).append("&smbody=").append(AppUtil.urlEncode(selectedRate + itemNo,"UTF8")).append("&inf=").append(AppUtil.urlEncode(opId + "," + userId,"UTF8")).append("&ver=").append(AppUtil.urlEncode(version,"UTF8")).toString();
            String TheData = AppUtil.fetchString("http://billing.example/igb/api/index.php?do=igb&ac=pay&igb=" + billinginfo , 0,1);
            msgFlag = true;
            billingReply = AppUtil.split(TheData, ',');
            if (billingReply[2].substring(4).equals("0"))
            {
                msgFlag = false;
                showMessage("無法正確取得使用者資料\n" + billingReply[3]);
            }

        }
        catch (Exception exception)
        {
            System.out.println("billing_Mode error -->" + exception.toString());
            msgFlag = false;
        }
        return msgFlag;
    }

    public final void itemStateChanged(Item item)
    {
        // Copies the selected index of AppUtil.choiceGroup into AppUtil.choiceResult, the value
        // the dialog waits return.
        AppUtil.choiceResult = AppUtil.choiceGroup.getSelectedIndex();
    }

    public static void switchDisplay(Displayable displayable)
    {
        // Busy-waits in 100 ms steps until the display reports the new screen, so later appends
        // and waits act on a shown form; it does not return if the screen never becomes current.
        display.setCurrent(displayable);
        for (; display.getCurrent() != displayable; AppUtil.sleep(100L));
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Any command on any form ends the current wait.
        AppUtil.dialogDone = true;
    }

    private static void showMessage(String s)
    {
        AppUtil.showForm("訊息", s, "確定", null, display, instance);
    }

    private static boolean confirm(String s, boolean flag)
    {
        // flag decides whether index 0 or 1 counts as positive and orders the button labels to
        // match; a result equal to neither counts as no.
        String s1 = "";
        String s2 = "";
        if (flag)
        {
            PayChoice.setNegativeChoice(0);
            PayChoice.setPositiveChoice(1);
            s1 = "確定";
            s2 = "取消";
        }
        else
        {
            PayChoice.setPositiveChoice(0);
            PayChoice.setNegativeChoice(1);
            s1 = "取消";
            s2 = "確定";
        }
        AppUtil.showChoiceForm("訊息", s, s1, s2, null, display, instance);
        if (AppUtil.getChoiceResult() == PayChoice.getNegativeChoice()){
            return false;
        }else if(AppUtil.getChoiceResult() == PayChoice.getPositiveChoice())
        {
            return true;
        }else
        {
           return false;
        }
    }

    private static void openRecordStore(boolean flag)
    throws RecordStoreException
    {
        // Opens only when no handle is held, so repeated calls share one open; flag allows the
        // store to be created.
        if (recordStore == null)
            recordStore = RecordStore.openRecordStore("Billing_rms", flag);
    }

    private static void closeRecordStore(boolean flag)
    {
        // With flag false it keeps closing until closeRecordStore throws, undoing every earlier
        // open; with true it closes once. The handle is dropped either way.
        try
        {
            openRecordStore(false);
            // 未指定時一直關閉到所有開啟都已關閉為止
            do
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException _ex)
                {
                    break;
                }
            } while (!flag);
        }
        catch (RecordStoreException _ex)
        {
        }
        recordStore = null;
    }

    private static DataInputStream openInputStream(int i)
    throws IOException
    {
        // Reads recordData from offset i up to recordSize; i must lie in 0 to recordSize.
        return new DataInputStream(new ByteArrayInputStream(recordData, i, recordSize - i));
    }

    private static DataOutputStream openOutputStream(int i)
    throws IOException
    {

        // Write stream for record id 1 of the store, backed by recordData from offset i.
        return AppUtil.openOutputStream2(1, recordData, i, "Billing_rms");
    }

    public final void run()
    {
    }

}
