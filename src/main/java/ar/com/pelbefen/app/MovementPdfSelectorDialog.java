/*
 * Builds an Android dialog that lists the movements held by a MovementPdfSelectorModel. The user
 * can search, filter by type, limit the list to pinned entries and tick individual entries, then
 * pick either a merged PDF or a zip of separate PDFs. The chosen keys go to the Submit callback.
 * Every control changes the shared model and then calls refresh, which takes a new snapshot of the
 * visible entries and works out the heading count and button states from it. Most actions, and
 * each return of window focus, first check the current supplier, and the dialog closes itself when
 * that returns false. The restriction function is asked per output mode, both to decorate the two
 * PDF buttons and to block a delivery by showing the denial through NativeLicenseUi.
 */
package ar.com.pelbefen.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.json.JSONArray;

/** Native picker for choosing which movements to download as PDF and how to deliver them. */
final class MovementPdfSelectorDialog {
    /**
     * The current supplier decides whether the dialog may still act, and restriction maps an
     * output mode ("original" or "branded") to a denial, or to null when that mode is allowed.
     */
    private final Context context; private final MovementPdfSelectorModel model; private final ButtonFactory buttons; private final BooleanSupplier current;
    private final Function<String, NativeLicensePresentation.Denial> restriction; private final Submit submit; private final AlertDialog dialog;
    private final EntryAdapter adapter = new EntryAdapter(); private final LinearLayout toolbar; private final LinearLayout searchBar;
    private final TextView heading; private final EditText search; private final TextView empty; private final Button pin; private final Button filter; private final Button all; private final Button none;
    /**
     * The visible list is the snapshot the adapter reads, and only refresh replaces it. The
     * sending flag turns true when an export starts and goes back to false only if the export is
     * refused, so repeated taps cannot start a second export.
     */
    private final Button original; private final Button branded; private AlertDialog filterDialog; private AlertDialog deliveryDialog; private final List<MovementPdfSelectorModel.Entry> visible = new ArrayList<>(); private boolean sending;

    /**
     * Returning true means the export was taken and the dialog dismisses itself; returning false
     * leaves it open so the user can try again.
     */
    interface Submit { boolean export(JSONArray keys, String outputMode, String deliveryMode); }
    /**
     * Icon-only buttons pass an empty label and text buttons pass an empty icon name, so the
     * factory must accept either one being empty.
     */
    interface ButtonFactory { Button create(String label, String description, String icon, MovementPanelAppearance.Tone tone); }

    /**
     * The whole view tree is built once here, and dataGenerator only changes the explanatory text.
     * The constructor ends with refresh and refreshRestrictions so the heading, the empty notice
     * and the buttons already match the model before show is called.
     */
    MovementPdfSelectorDialog(Context context, MovementPdfSelectorModel model, String dataGenerator, ButtonFactory buttons, BooleanSupplier current, Function<String, NativeLicensePresentation.Denial> restriction, Submit submit) {
        this.context=context; this.model=model; this.buttons=buttons; this.current=current; this.restriction=restriction; this.submit=submit;
        // Each time the window regains focus it checks current again, dismissing if the dialog is
        // no longer current and otherwise re-reading the restrictions so the PDF buttons show the
        // state at that moment.
        LinearLayout root=new LinearLayout(context){ @Override public void onWindowFocusChanged(boolean focused){ super.onWindowFocusChanged(focused); if(focused){ if(!MovementPdfSelectorDialog.this.current.getAsBoolean()) dismiss(); else refreshRestrictions(); } } }; root.setOrientation(LinearLayout.VERTICAL);
        int pad=dp(10); root.setPadding(pad,pad,pad,dp(6)); root.setBackground(background());
        LinearLayout header=row(); heading=text("Descargar PDF",17,true); header.addView(heading,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); Button closeDialog=icon("close","Cerrar selector de descarga",MovementPanelAppearance.Tone.NEUTRAL); closeDialog.setOnClickListener(v->dismiss()); header.addView(closeDialog); root.addView(header);
        toolbar=row(); toolbar.setPadding(0,dp(6),0,dp(6)); Button searchButton=icon("search","Buscar movimientos para descargar",MovementPanelAppearance.Tone.NEUTRAL); searchButton.setOnClickListener(v->openSearch()); toolbar.addView(searchButton);
        // Besides ticking every entry, model.selectAll(true) also turns off the pinned-only view,
        // so the whole list becomes visible again.
        all=textButton("Todos","Seleccionar todos los movimientos"); all.setOnClickListener(v->{ if(!checkCurrent())return; MovementPdfSelectorDialog.this.model.selectAll(true); refresh();}); addTool(all);
        none=textButton("Ninguno","Quitar la selección de todos los movimientos"); none.setOnClickListener(v->{ if(!checkCurrent())return; MovementPdfSelectorDialog.this.model.selectAll(false); refresh();}); addTool(none);
        // Turning pinned-only on replaces the selection with just the pinned entries, while
        // turning it off keeps whatever is selected.
        pin=icon("pin","Mostrar sólo destacados",MovementPanelAppearance.Tone.PIN); pin.setOnClickListener(v->{ if(!checkCurrent())return; MovementPdfSelectorDialog.this.model.togglePinned(); refresh();}); toolbar.addView(pin); root.addView(toolbar);
        // The search bar starts hidden; openSearch and closeSearch swap it with the toolbar so
        // only one of the two rows shows at a time.
        searchBar=row(); searchBar.setPadding(0,dp(6),0,dp(6)); search=new EditText(context); search.setSingleLine(true); search.setTextSize(13); search.setHint("Buscar movimientos…"); search.setContentDescription("Buscar movimientos para descargar"); search.setTextColor(color(37,72,52)); search.setHintTextColor(color(87,107,95)); searchBar.addView(search,new LinearLayout.LayoutParams(0,dp(48),1)); filter=icon("filter","Filtrar por tipo de movimiento",MovementPanelAppearance.Tone.NEUTRAL); filter.setOnClickListener(v->chooseType()); searchBar.addView(filter); Button cancelSearch=icon("close","Cerrar búsqueda y filtros",MovementPanelAppearance.Tone.NEUTRAL); cancelSearch.setOnClickListener(v->closeSearch()); searchBar.addView(cancelSearch); searchBar.setVisibility(View.GONE); root.addView(searchBar);
        // Each keystroke stores the raw text in model.query. Normalization happens later in
        // model.visible(), so case and accents are ignored when matching.
        search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){ MovementPdfSelectorDialog.this.model.query=s==null?"":s.toString(); refresh(); } public void afterTextChanged(Editable s){} });
        empty=text("Sin movimientos para estos filtros.",12,false); empty.setPadding(dp(8),dp(8),dp(8),dp(8)); root.addView(empty);
        // The list height is the screen height minus 420dp, kept between 96dp and 430dp. For
        // example, an 800dp screen gives 380dp and a 480dp screen would give 60dp, which is raised
        // to 96dp. With no item animator, the full notifyDataSetChanged in refresh redraws rows
        // without animation.
        RecyclerView list=new RecyclerView(context); list.setLayoutManager(new LinearLayoutManager(context)); list.setAdapter(adapter); list.setItemAnimator(null); int listHeight=Math.max(dp(96),Math.min(dp(430),context.getResources().getDisplayMetrics().heightPixels-dp(420))); root.addView(list,new LinearLayout.LayoutParams(-1,listHeight));
        TextView explanation=text("PDF original: Con el formato del portal judicial.\n\nPDF con datos: "+MovementPdfSelectorModel.dataExplanation(dataGenerator),11,false); explanation.setPadding(dp(3),dp(7),dp(3),dp(7)); root.addView(explanation);
        // The strings "original" and "branded" passed here are the same modes that restriction,
        // refreshRestrictions and prepareDelivery expect.
        LinearLayout delivery=row(); original=this.buttons.create("PDF original","PDF original. Con el formato del portal judicial.","pdf",MovementPanelAppearance.Tone.NEUTRAL); branded=this.buttons.create("PDF con datos","PDF con datos. "+MovementPdfSelectorModel.dataExplanation(dataGenerator),"pdf",MovementPanelAppearance.Tone.PRIMARY); original.setOnClickListener(v->chooseDelivery("original")); branded.setOnClickListener(v->chooseDelivery("branded")); LinearLayout.LayoutParams first=new LinearLayout.LayoutParams(0,dp(48),1); first.setMarginEnd(dp(5)); delivery.addView(original,first); delivery.addView(branded,new LinearLayout.LayoutParams(0,dp(48),1)); root.addView(delivery);
        Button cancel=textButton("Cancelar","Cerrar sin iniciar ninguna descarga"); cancel.setOnClickListener(v->dismiss()); root.addView(cancel,new LinearLayout.LayoutParams(-1,dp(48)));
        // When the selector is dismissed, any open type filter or delivery chooser is closed as
        // well, so no child dialog stays on screen.
        androidx.core.widget.NestedScrollView scroll=new androidx.core.widget.NestedScrollView(context); scroll.setFillViewport(true); scroll.addView(root,new ViewGroup.LayoutParams(-1,-2)); dialog=new AlertDialog.Builder(context).setView(scroll).create(); dialog.setOnDismissListener(d-> { if(filterDialog!=null){filterDialog.dismiss(); filterDialog=null;} if(deliveryDialog!=null){deliveryDialog.dismiss();deliveryDialog=null;}});
        // While the search bar is visible, Back closes the search instead of the dialog. Only
        // ACTION_UP is handled, so one press closes the search once.
        dialog.setOnKeyListener((d,key,event)->{ if(key==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP && searchBar.getVisibility()==View.VISIBLE){closeSearch(); return true;} return false;}); refresh(); refreshRestrictions();
    }

    /**
     * The window is sized after dialog.show(). Its width is the screen width minus 16dp, capped at
     * 640dp, so a 360dp phone gets 344dp and a wide tablet gets 640dp. Its height is the screen
     * height minus 80dp, kept between 240dp and 760dp.
     */
    void show(){ if(!current.getAsBoolean()) return; dialog.show(); Window window=dialog.getWindow(); if(window==null) return; window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); int width=Math.min(context.getResources().getDisplayMetrics().widthPixels-dp(16),dp(640)); int height=context.getResources().getDisplayMetrics().heightPixels-dp(80); window.setLayout(width,Math.max(dp(240),Math.min(height,dp(760)))); }
    void dismiss(){ dialog.dismiss(); }

    /**
     * Used as a guard at the top of the actions; when the dialog is no longer current it dismisses
     * itself and the action stops.
     */
    private boolean checkCurrent(){ if(current.getAsBoolean()) return true; dismiss(); return false; }
    /**
     * The request built by prepareDelivery captures the selected keys at this moment, so changing
     * the selection while the chooser is open does not change what is downloaded. The chooser
     * pre-selects the last remembered delivery mode. Its dismiss listener clears deliveryDialog
     * only if the field still points to this chooser.
     */
    private void chooseDelivery(String outputMode){ if(sending||!checkCurrent()||model.selectedCount()==0)return; if(deliveryDialog!=null&&deliveryDialog.isShowing())return; NativeLicensePresentation.Denial denial=restriction.apply(outputMode); if(denial!=null){NativeLicenseUi.show(context,denial); return;} MovementPdfSelectorModel.DeliveryRequest request=model.prepareDelivery(outputMode); if(request==null)return; int[] selected={"separate_zip".equals(model.deliveryMode)?1:0}; AlertDialog chooser=new AlertDialog.Builder(context).setTitle("original".equals(outputMode)?"Entregar PDF original":"Entregar PDF con datos").setSingleChoiceItems(new String[]{"Un PDF unido","PDFs separados (.zip)"},selected[0],(d,which)->selected[0]=which).setPositiveButton("Descargar",(d,which)->submit(request,selected[0]==1?"separate_zip":"merged")).setNegativeButton("Volver",null).create(); deliveryDialog=chooser; chooser.setOnDismissListener(d->{ if(deliveryDialog==chooser)deliveryDialog=null;}); chooser.show(); }
    /**
     * The restriction is checked again at confirmation because the chooser may have been open for
     * a while. Any value other than "separate_zip" is stored as "merged", and deliveryMode keeps
     * that choice for the next chooser.
     */
    private void submit(MovementPdfSelectorModel.DeliveryRequest request, String delivery){ if(sending||!checkCurrent()||request==null)return; NativeLicensePresentation.Denial denial=restriction.apply(request.outputMode); if(denial!=null){NativeLicenseUi.show(context,denial); return;} sending=true; model.deliveryMode="separate_zip".equals(delivery)?"separate_zip":"merged"; if(submit.export(request.selectedKeys(),request.outputMode,model.deliveryMode))dismiss(); else sending=false; }
    /**
     * Showing the keyboard implicitly after requestFocus opens it on the search field without the
     * user tapping it first.
     */
    private void openSearch(){ if(!checkCurrent())return; toolbar.setVisibility(View.GONE); searchBar.setVisibility(View.VISIBLE); search.requestFocus(); InputMethodManager im=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); if(im!=null)im.showSoftInput(search,InputMethodManager.SHOW_IMPLICIT); }
    /**
     * Setting the text to empty also fires the text watcher, which clears the query and refreshes;
     * the final refresh covers the type filter that model.closeSearch also cleared.
     */
    private void closeSearch(){ model.closeSearch(); search.setText(""); search.clearFocus(); searchBar.setVisibility(View.GONE); toolbar.setVisibility(View.VISIBLE); InputMethodManager im=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); if(im!=null)im.hideSoftInputFromWindow(search.getWindowToken(),0); refresh(); }
    /**
     * Index 0 of the labels is "all types", so each type sits one position further down. For
     * example, with types [A, B] and model.type "B", item 2 starts checked, and picking item 1
     * sets the type to "A", while picking item 0 sets it to "".
     */
    private void chooseType(){ if(!checkCurrent())return; final String[] types=model.types(); String[] labels=new String[types.length+1]; labels[0]="Todos los tipos"; int checked=0; for(int i=0;i<types.length;i++){labels[i+1]=types[i]; if(types[i].equals(model.type))checked=i+1;} filterDialog=new AlertDialog.Builder(context).setTitle("Tipo de movimiento").setSingleChoiceItems(labels,checked,(d,which)->{ if(!checkCurrent())return; MovementPdfSelectorDialog.this.model.type=which==0?"":types[which-1]; refresh(); d.dismiss();}).setNegativeButton("Cancelar",null).show(); }
    private void refresh(){ visible.clear(); visible.addAll(model.visible()); adapter.notifyDataSetChanged(); heading.setText("Descargar PDF ("+model.selectedCount()+"/"+model.entries.size()+")"); empty.setVisibility(visible.isEmpty()?View.VISIBLE:View.GONE); pin.setSelected(model.pinnedOnly); pin.setContentDescription(model.pinnedOnly?"Mostrar todos los movimientos":"Mostrar sólo destacados"); filter.setSelected(!model.type.isEmpty()); filter.setContentDescription(model.type.isEmpty()?"Filtrar por tipo de movimiento":"Filtro activo: "+model.type); all.setEnabled(model.selectedCount()<model.entries.size()); none.setEnabled(model.selectedCount()>0); original.setEnabled(model.selectedCount()>0); branded.setEnabled(model.selectedCount()>0); }
    /**
     * Each PDF button is decorated with the denial for its own mode, or with null when that mode
     * is allowed.
     */
    private void refreshRestrictions(){ NativeLicenseUi.decorate(original,restriction.apply("original"),"PDF original. Con el formato del portal judicial."); NativeLicenseUi.decorate(branded,restriction.apply("branded"),"PDF con datos"); }
    /**
     * Icon buttons are fixed at 48 by 48dp with horizontal padding so the icon sits centred
     * without a label.
     */
    private Button icon(String name,String description,MovementPanelAppearance.Tone tone){ Button button=buttons.create("",description,name,tone); button.setPadding(dp(15),0,dp(15),0); button.setCompoundDrawablePadding(0); button.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(48))); return button; }
    /**
     * The factory's drawables are removed so text buttons show only their label.
     */
    private Button textButton(String label,String description){ Button button=buttons.create(label,description,"",MovementPanelAppearance.Tone.NEUTRAL); button.setCompoundDrawablesRelative(null,null,null,null); button.setTextSize(11); button.setSingleLine(true); button.setPadding(dp(3),0,dp(3),0); return button; }
    private void addTool(Button button){ LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(48),1); params.setMarginStart(dp(3)); toolbar.addView(button,params); }
    private LinearLayout row(){ LinearLayout row=new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL); row.setOrientation(LinearLayout.HORIZONTAL); return row; }
    private TextView text(String value,int size,boolean bold){ TextView view=new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color(42,72,54)); if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); return view; }
    private GradientDrawable background(){ GradientDrawable drawable=new GradientDrawable(); drawable.setColor(Color.WHITE); drawable.setCornerRadius(dp(16)); return drawable; }
    private int color(int red,int green,int blue){ return Color.rgb(red,green,blue); }
    /**
     * Converts dp to pixels and rounds the result. For example, at density 2.75, dp(10) is 27.5
     * and rounds to 28.
     */
    private int dp(int value){ return Math.round(value*context.getResources().getDisplayMetrics().density); }

    private static final class EntryHolder extends RecyclerView.ViewHolder { final CheckBox check; final TextView title; final TextView details; EntryHolder(View itemView,CheckBox check,TextView title,TextView details){super(itemView); this.check=check; this.title=title; this.details=details;} }
    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder>{
        /**
         * Each row is a checkbox followed by a vertical column holding the title and the details,
         * and the column takes the remaining width.
         */
        @Override public EntryHolder onCreateViewHolder(ViewGroup parent,int type){ LinearLayout row=row(); row.setPadding(0,dp(8),0,dp(8)); CheckBox box=new CheckBox(context); box.setButtonTintList(ColorStateList.valueOf(color(40,110,76))); row.addView(box,new LinearLayout.LayoutParams(dp(44),dp(48))); LinearLayout copy=new LinearLayout(context); copy.setOrientation(LinearLayout.VERTICAL); TextView title=text("",12,true); TextView details=text("",10,false); copy.addView(title); copy.addView(details); row.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); row.setLayoutParams(new RecyclerView.LayoutParams(-1,ViewGroup.LayoutParams.WRAP_CONTENT)); return new EntryHolder(row,box,title,details); }
        /**
         * The old listener is removed before setChecked, so a recycled row does not toggle the
         * entry it showed before. Tapping anywhere on the row clicks the checkbox, which sends the
         * tap through the same toggle listener.
         */
        @Override public void onBindViewHolder(EntryHolder holder,int position){ final MovementPdfSelectorModel.Entry entry=visible.get(position); holder.check.setOnCheckedChangeListener(null); holder.check.setChecked(model.selected(entry)); holder.title.setText(entry.title.isEmpty()?"Movimiento":entry.title); holder.details.setText((entry.pinned?"Destacado · ":"")+entry.details); holder.check.setContentDescription("Seleccionar "+holder.title.getText()); holder.check.setOnCheckedChangeListener((button,checked)->{ if(!checkCurrent())return; model.toggle(entry.key); refresh();}); holder.itemView.setOnClickListener(v->holder.check.performClick()); }
        @Override public int getItemCount(){ return visible.size(); }
    }
}
