/*
 * Shows a library of message templates grouped under sticky category headers and opens a send
 * screen for the template tapped. Two server calls run in order on background threads: categories
 * first, then the user's templates. Each call posts its outcome back through a main-thread
 * Handler. The template call is started only from the category call's success path, and only when
 * at least one category came back. One loading dialog spans both calls and is closed by whichever
 * step ends the chain. The two lists are then merged into the adapter's backing list, and a
 * successful send result closes this screen too.
 */
package com.priberel.teacher.ui.renxin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.R;
import com.priberel.teacher.ui.BaseActivity;
import com.priberel.teacher.util.ApplicationHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.UIHelper;
import com.priberel.teacher.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RenXinTemplateActivity extends BaseActivity
{
   /* 模板分类数据结合 */
   private List<TemplateInfo> categoryLists;
   /* 模板转成列表数据 */
   private List<TemplateInfo> templateLists;
   private StickyListHeadersListView listview;
   private TextView titleView;
   /**
    * The adapter holds this same list object, so it is cleared and refilled in place; assigning a
    * new list here would leave the adapter drawing the old one.
    */
   private List<TemplateInfo> datas;
   private RenXinTemplateAdapter adapter;
   /* 等待对话框 */
   private ProgressDialog pd;
   /**
    * Created in onCreate on the main thread, so every Runnable the worker threads post to it runs
    * on the UI thread where views may be touched.
    */
   private Handler handler;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_template);
      this.listview = (StickyListHeadersListView) findViewById(R.id.listview_template);
      this.titleView = (TextView) findViewById(R.id.txt_title);
      titleView.setText("模板库");
      handler = new Handler();
      datas = new ArrayList<TemplateInfo>();
      categoryLists = new ArrayList<TemplateInfo>();
      templateLists = new ArrayList<TemplateInfo>();
      adapter = new RenXinTemplateAdapter(this, datas);
      listview.setAdapter(adapter);
      listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {

         @Override
         public void onItemClick(AdapterView<?> parent, final View view, int position,
                 long id)
         {
            // The position indexes datas, the same list the adapter draws, so the tapped row maps
            // straight to the template read here.
            TemplateInfo info = datas.get(position);
            Intent intent = new Intent(RenXinTemplateActivity.this,
                    RenXinTemplateSendActivity.class);
            intent.putExtra("id", info.getId());
            intent.putExtra("name", info.getName());
            // Request code 1001 is the one onActivityResult checks before closing this screen
            // after a successful send.
            startActivityForResult(intent, 1001);
         }
      });
      // Starts the category request; getMyTemplates is called only from that request's success
      // path, never on its own.
      getCategorys();
   }

   private void getCategorys()
   {
      // The dialog is kept in pd because it stays open across both requests; getMyTemplates opens
      // no dialog of its own and closes this one instead.
      pd = UIHelper.showLoadingDialog(RenXinTemplateActivity.this, "正在获取模板列表,请稍候......");

      new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               HashMap<String, Object> resMap;
               resMap = ServerHelper
                    .RequestService("sys", "taskmsg/getCategorys",
                            ServerHelper.createArgsMap(app, true), app);
               // A code of "0" marks success; a response without a code makes toString throw,
               // which lands in the catch below and shows the failure toast.
               if (resMap.get("code").toString().equals("0"))
               {
                  // The payload arrives as generic objects; turning it back into JSON and parsing
                  // that with a TypeToken yields typed TemplateInfo entries.
                  Object[] objs = (Object[]) resMap.get("categorys");
                  Gson gson = Utility.CreateGson();
                  String json = gson.toJson(objs);
                  categoryLists.clear();
                  categoryLists = gson.fromJson(json, new TypeToken<ArrayList<TemplateInfo>>()
                  {
                  }.getType());
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        // An empty category list ends the chain here: the dialog is closed, a
                        // toast says no templates are configured, and templates are not requested.
                        if (categoryLists.size() > 0)
                        {
                           getMyTemplates();
                        }
                        else
                        {
                           UIHelper.dismissLoadingDialog(pd, RenXinTemplateActivity.this);
                           Toast.makeText(RenXinTemplateActivity.this, "还没有配置模板数据", Toast.LENGTH_SHORT).show();
                        }
                     }
                  });
               }
               else
               {
                  // The dialog is closed here, and the response's message shown when it carries one.
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        UIHelper.dismissLoadingDialog(pd, RenXinTemplateActivity.this);
                        if (resMap.containsKey("message"))
                        {
                           ApplicationHelper.Alert(RenXinTemplateActivity.this, resMap
                                   .get("message").toString());
                        }
                     }
                  });
               }
            }
            catch (Exception e)
            {
               // Any exception from the request or the parsing ends up here; the dialog is
               // dismissed on the UI thread and the exception message is shown in a short toast.
               Utility.DebugError(e);
               final String error = "获取模板列表数据失败: " + e.getMessage();
               handler.post(new Runnable()
               {
                  public void run()
                  {
                     UIHelper.dismissLoadingDialog(pd, RenXinTemplateActivity.this);
                     if (error != null)
                     {
                        ApplicationHelper.toastShort(RenXinTemplateActivity.this, error);
                     }
                  }
               });
            }
         }
      }).start();
   }

   /**
    * Second step of the chain, reached only after categories have loaded; it reuses pd from
    * getCategorys and follows the same success, server-error and exception paths, closing the
    * dialog in each.
    */
   private void getMyTemplates()
   {
      new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               HashMap<String, Object> resMap;
               resMap = ServerHelper.RequestService("sys", "taskmsg/getMyTemplates",
                       ServerHelper.createArgsMap(app, true), app);
               if (resMap.get("code").toString().equals("0"))
               {
                  Object[] objs = (Object[]) resMap.get("templates");
                  Gson gson = Utility.CreateGson();
                  String json = gson.toJson(objs);
                  templateLists.clear();
                  templateLists = gson.fromJson(json, new TypeToken<ArrayList<TemplateInfo>>()
                  {
                  }.getType());
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        // The dialog is closed before the merge, so a failure inside
                        // onTemplateShow is only printed and the adapter is not notified.
                        UIHelper.dismissLoadingDialog(pd, RenXinTemplateActivity.this);
                        try
                        {
                           onTemplateShow();
                        }
                        catch (Exception e)
                        {
                           e.printStackTrace();
                        }
                     }
                  });
               }
               else
               {
                  handler.post(new Runnable()
                  {
                     public void run()
                     {
                        UIHelper.dismissLoadingDialog(pd, RenXinTemplateActivity.this);
                        if (resMap.containsKey("message"))
                        {
                           ApplicationHelper.Alert(RenXinTemplateActivity.this, resMap
                                   .get("message").toString());
                        }
                     }
                  });
               }
            }
            catch (Exception e)
            {
               Utility.DebugError(e);
               final String error = "获取模板列表数据失败: " + e.getMessage();
               handler.post(new Runnable()
               {
                  public void run()
                  {
                     UIHelper.dismissLoadingDialog(pd, RenXinTemplateActivity.this);
                     if (error != null)
                     {
                        ApplicationHelper.toastShort(RenXinTemplateActivity.this, error);
                     }
                  }
               });
            }
         }
      }).start();
   }

   /**
    * Rebuilds datas as templates grouped in category order, tagging each with a group number and
    * its category name so the adapter can draw one header per group; templates whose category_id
    * matches no category are left out. Example: categories [A id 7, B id 3] and templates [t1 cat
    * 3, t2 cat 7, t3 cat 3] give datas [t2 (type_id 1, A), t1 (2, B), t3 (2, B)].
    */
   private void onTemplateShow() throws Exception
   {
      datas.clear();
      // Counted from 1 per category rather than taken from the category id, so consecutive groups
      // get consecutive header ids even when category ids are sparse or unordered.
      int index = 0;
      for (TemplateInfo category : categoryLists)
      {
         index++;
         for (TemplateInfo template : templateLists)
         {
            // Comparing the unboxed values avoids comparing Integer references, which only match
            // by identity for small cached values.
            if (category.getId().intValue() == template.getCategory_id().intValue())
            {
               template.setType_id(index);
               template.setType(category.getName());
               datas.add(template);
            }
         }
      }
      // Needed because datas was changed in place and the adapter reads it directly.
      adapter.notifyDataSetChanged();
   }

   /**
    * Only RESULT_OK from the 1001 send request is acted on: the OK result is passed up to this
    * activity's caller and the screen closes. Other results leave the list open.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (resultCode == RESULT_OK)
         switch (requestCode)
         {
         case 1001:
            setResult(RESULT_OK);
            goBack();
            break;
         }
   }

   /**
    * Only the back button id is handled; clicks from other views routed here do nothing.
    */
   public void onToolButtonClick(View view)
   {
      if (view.getId() == R.id.btn_back)
         goBack();
   }

   private void goBack()
   {
      finish();
   }

   /**
    * The hardware back key takes the same path as the back button, finishing without setting a
    * result.
    */
   @Override
   public void onBackKey()
   {
      goBack();
   }

}
