/*
 * A client-side editor that keeps a draft copy of the global loot config and lets the user change
 * entity and loot-table drop rules and villager trade sets before sending them to the server. The
 * constructor and receive load a server view into the draft and the catalog lists, and init lists
 * entries for the current mode. Each nested screen writes straight into the shared draft, and only
 * request("save") ships it, tagged with baseRevision. Form screens hold their field text in
 * strings and copy it out of the visible boxes before every rebuild, so paging or toggling keeps
 * typed input.
 */
package dev.ralvifen.sploot.client;

import dev.ralvifen.spcore.client.compat.Screens;
import dev.ralvifen.sploot.LootConfig;
import dev.ralvifen.sploot.LootNetwork;
import dev.ralvifen.sploot.LootStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class LootEditor extends LootUi {
  /**
   * Working copy that every nested editor mutates in place; it leaves the client only on a save
   * request and is replaced only by an accepted server reply.
   */
  private LootConfig draft;
  /**
   * Revision of the server config this draft was built from; it is sent with every request and
   * advances only when a reply is accepted.
   */
  private long baseRevision;
  private List<String> entityIds;
  private List<String> itemIds;
  private List<String> tableIds;
  private List<String> biomeIds;
  private Map<String, List<String>> vanillaCatalog;
  private Map<String, List<String>> tableCatalog;
  private Map<String, List<String>> tradeSets;
  private Map<String, String> tradeLabels;
  /**
   * Labels indexed by mode; the search and hint arrays in init use the same order: 0 entities, 1
   * loot tables, 2 trade sets.
   */
  private static final String[] MODES = {"Mobs", "Loot tables", "Trades"};
  private int mode;
  private String query = "";
  private int page;
  /**
   * True between a sent request and the next receive; while set, the main screen disables its
   * search box and buttons.
   */
  private boolean waiting;

  public LootEditor(LootNetwork.View view) {
    super("SP Loot Manager | Global"); draft = LootStore.copy(view.config);
    baseRevision = view.revision; catalogs(view);
    note = view.message.isEmpty() ? "Global settings: all worlds on this installation." : view.message;
  }

  /**
   * Catalogs are taken from every view, so even a rejected reply refreshes the ID lists used by
   * pickers and validation.
   */
  private void catalogs(LootNetwork.View view) {
    entityIds = view.entities; itemIds = view.items; tableIds = view.tables; biomeIds = view.biomes;
    vanillaCatalog = view.vanillaCatalog; tableCatalog = view.tableCatalog;
    tradeSets = view.tradeSets; tradeLabels = view.tradeLabels;
  }

  /**
   * A rejected reply keeps the user's draft and revision and only shows the server message, so
   * edits survive a failed save.
   */
  public void receive(LootNetwork.View view) {
    waiting = false; note = view.message; catalogs(view);
    if (view.accepted) { draft = LootStore.copy(view.config); baseRevision = view.revision; }
    rebuildWidgets();
  }

  private Map<String, LootConfig.Rule> rules(boolean tables) {
    return tables ? draft.tables : draft.entities;
  }

  private static int maxRules(boolean tables) { return tables ? LootConfig.MAX_TABLES : LootConfig.MAX_ENTITIES; }

  private static String noun(boolean tables) { return tables ? "loot table" : "entity"; }

  /**
   * Returns the existing rule or creates an empty one, but refuses a new key once the map already
   * holds maxRules entries; editing an existing key is never blocked by the limit.
   */
  private LootConfig.Rule ruleFor(boolean tables, String key) {
    Map<String, LootConfig.Rule> rules = rules(tables);
    if (!rules.containsKey(key) && rules.size() >= maxRules(tables))
      throw new IllegalArgumentException("Rule limit reached (" + maxRules(tables) + ")");
    return rules.computeIfAbsent(key, k -> new LootConfig.Rule());
  }

  /**
   * Compares the JSON form of the draft with the last view the client holds, not with
   * baseRevision; with no view it reports clean.
   */
  private boolean dirty() {
    return LootClient.view != null && !LootStore.JSON.toJson(draft).equals(LootStore.JSON.toJson(LootClient.view.config));
  }

  /**
   * Only "save" carries the draft; any other action sends null. If send throws, waiting stays
   * false and the exception message becomes the note.
   */
  private void request(String action) {
    try { LootClient.send(action, action.equals("save") ? draft : null, baseRevision); waiting = true;
      note = "Waiting for server..."; rebuildWidgets(); }
    catch (Exception e) { note = e.getMessage(); rebuildWidgets(); }
  }

  @Override protected void init() {
    // Rows fill the space between the search box and the bottom buttons; for example a panelHeight
    // of 286 gives (286 - 136) / 25 = 6 rows, and never fewer than 1.
    layout(); rows = Math.max(1, (panelHeight - 136) / 25);
    String[] search = {"Search entities", "Search loot tables", "Search trade sets"};
    String[] hints = {"Search entity ID...",
      "Search loot table ID (fishing, chests/, archaeology/...)",
      "Search profession or wandering_trader..."};
    EditBox box = addRenderableWidget(new EditBox(font, left + 10, top + 34, panelWidth - 20, 20, Component.literal(search[mode])));
    box.setMaxLength(180); box.setValue(query); box.setHint(Component.literal(hints[mode])); box.active = !waiting;
    // Trade mode lists the trade-set names from the catalog, copied from the map's key set.
    List<String> ids = mode == 0 ? entityIds : mode == 1 ? tableIds : List.copyOf(tradeSets.keySet());
    // Only the query is lowercased, so matching is a case-sensitive substring test against IDs as
    // they arrive from the server.
    List<String> filtered = ids.stream().filter(id -> id.contains(query.toLowerCase(Locale.ROOT))).toList();
    // Clamps the page after filtering shrinks the list; with 13 matches and 6 rows the last page
    // is (13 - 1) / 6 = 2, and an empty list gives page 0.
    page = Math.max(0, Math.min(page, Math.max(0, (filtered.size() - 1) / rows)));
    // Each keystroke stores the query, returns to page 0 and rebuilds; the new box is seeded from
    // query, so the text survives the rebuild.
    box.setResponder(value -> { query = value; page = 0; rebuildWidgets(); }); setInitialFocus(box);
    for (int i=0; i<rows && page*rows+i<filtered.size(); i++) {
      String id = filtered.get(page*rows+i);
      if (mode == 2) button(id + tradeSetSummary(id), left + 10, top + 61 + i*25, panelWidth - 20, () ->
        Screens.open(minecraft, new TradeSetEditor(id))).active = !waiting;
      else {
        boolean tables = mode == 1; LootConfig.Rule rule = rules(tables).get(id);
        // An entity or table with no rule shows as vanilla; otherwise the label counts custom rows
        // and shows the vanilla-drop switch.
        String label = id + (rule == null ? " [vanilla]" : " [" + rule.items.size() + " custom; vanilla " + (rule.vanillaDrops ? "ON" : "OFF") + "]");
        button(label, left + 10, top + 61 + i*25, panelWidth - 20, () ->
          Screens.open(minecraft, new RuleEditor(tables, id))).active = !waiting;
      }
    }
    paging(page, filtered.size(), rows, p -> { page = p; rebuildWidgets(); });
    button(waiting ? "Waiting..." : "Save global", left + panelWidth - 178, top + panelHeight - 27, 80, () -> request("save")).active = !waiting;
    footer("Close", this::onClose);
    button("Reload", left + 10, top + panelHeight - 27, 80, () -> confirm("Discard draft and reload?", () -> request("reload"))).active = !waiting;
    // Cycles through the three modes, clearing the search and page because the IDs differ between
    // lists.
    button("Show: " + MODES[mode], left + 96, top + panelHeight - 27, 110, () -> { mode = (mode + 1) % MODES.length; query = ""; page = 0; rebuildWidgets(); }).active = !waiting;
  }

  /**
   * Counts catalog trades in this set that have any override in the draft, whether changed or
   * removed, plus the custom trades added to the set.
   */
  private String tradeSetSummary(String set) {
    long changed = tradeSets.getOrDefault(set, List.of()).stream().filter(draft.trades::containsKey).count();
    int added = draft.tradeSets.getOrDefault(set, List.of()).size();
    return changed == 0 && added == 0 ? " [vanilla]" : " [" + changed + " changed; " + added + " added]";
  }

  /**
   * Remembers the current screen; Confirm reopens it before running the action, so an action that
   * opens another screen (as onClose does) takes effect last.
   */
  private void confirm(String title, Runnable action) {
    Screen parent = Screens.current(minecraft);
    Screens.open(minecraft, new LootUi.Menu(title, parent, () -> List.of(new LootUi.Menu.Entry("Confirm", () -> { Screens.open(minecraft, parent); action.run(); }), new LootUi.Menu.Entry("Cancel", () -> Screens.open(minecraft, parent)))));
  }

  @Override public void onClose() {
    if (dirty()) confirm("Close without saving your draft?", () -> Screens.open(minecraft, null));
    else Screens.open(minecraft, null);
  }

  /**
   * Splits on runs of commas and whitespace and drops blank pieces; for example " a, b  c" yields
   * [a, b, c], with the leading empty piece skipped.
   */
  private static List<String> parseBiomes(String text) {
    ArrayList<String> list = new ArrayList<>();
    for (String part : text.split("[,\\s]+")) if (!part.isBlank()) list.add(part.trim());
    return list;
  }

  /**
   * Empty or null lists add nothing; one biome is shown by name, several only by count.
   */
  private static String biomeSummary(List<String> biomes) {
    return biomes == null || biomes.isEmpty() ? "" :
      " | " + (biomes.size() == 1 ? biomes.getFirst() : biomes.size() + " biomes");
  }

  /**
   * A picked biome is appended only if not already listed, then written both to the stored field
   * and the open box. Without a box (the field is on another page) the stored text is the list.
   */
  private void chooseBiome(Screen parent, EditBox box, String stored, Consumer<String> store) {
    // The picker returns to the parent after a choice, and the parsed list is rebuilt from the
    // live box when one exists, so unsaved typing is kept.
    Screens.open(minecraft, new Picker(parent, "Choose biome", biomeIds, value -> {
      List<String> current = parseBiomes(box == null ? stored : box.getValue());
      if (!current.contains(value)) current.add(value);
      String text = String.join(", ", current);
      store.accept(text); if (box != null) box.setValue(text);
    }, true));
  }

  /**
   * Edits one entity or loot-table rule. A rule is created only when a change is made through
   * ruleFor, not merely by opening this screen.
   */
  private final class RuleEditor extends LootUi {
    private final boolean tables; private final String id; private int itemPage;
    RuleEditor(boolean tables,String id){super(id);this.tables=tables;this.id=id;}
    @Override protected void init(){
      layout(); rows=Math.max(1,(panelHeight-163)/25);
      // With no rule the vanilla switch reads ON, which matches the default shown for unruled IDs
      // on the main list.
      LootConfig.Rule rule=rules(tables).get(id); boolean vanilla=rule==null||rule.vanillaDrops;
      button((tables?"Original loot: ":"Vanilla drops: ")+(vanilla?"ON":"OFF"),left+10,top+34,panelWidth-20,()->{
        // Toggling may create the rule; at the rule limit the error becomes the note and nothing
        // changes.
        try{ruleFor(tables,id).vanillaDrops=!vanilla;}catch(IllegalArgumentException e){note=e.getMessage();}rebuildWidgets();});
      button("Edit vanilla items ("+vanillaItems(tables,id).size()+")",left+10,top+61,panelWidth-20,()->Screens.open(minecraft,new VanillaList(this,tables,id)));
      List<LootConfig.Drop> items=rule==null?List.of():rule.items; itemPage=Math.max(0,Math.min(itemPage,Math.max(0,(items.size()-1)/rows)));
      for(int i=0;i<rows&&itemPage*rows+i<items.size();i++){LootConfig.Drop drop=items.get(itemPage*rows+i);button(drop.item+" | "+drop.min+"–"+drop.max+" | "+drop.chance+"%"+biomeSummary(drop.biomes),left+10,top+88+i*25,panelWidth-20,()->Screens.open(minecraft,new DropEditor(this,tables,id,drop)));}
      paging(itemPage,items.size(),rows,p->{itemPage=p;rebuildWidgets();});
      // Adding is disabled once the rule holds MAX_ROWS custom items.
      button("Add item",left+10,top+panelHeight-27,80,()->Screens.open(minecraft,new DropEditor(this,tables,id,null))).active=items.size()<LootConfig.MAX_ROWS;
      // Removing the rule drops its custom items, vanilla item overrides and vanilla switch
      // together.
      button("Reset "+(tables?"table":"entity"),left+96,top+panelHeight-27,100,()->confirm("Remove rule and restore vanilla?",()->{rules(tables).remove(id);rebuildWidgets();}));
      footer("Back",this::onClose);
      // The hint replaces the note only when it is empty or still a previous hint, so error text
      // from a child screen stays visible.
      if(note.isEmpty()||note.startsWith("Edit items"))note=tables?"Edit items; changes apply to loot generated after Save global.":"Edit items; Save global on the main screen to activate.";
    }
    @Override public void onClose(){Screens.open(minecraft,LootEditor.this);}
  }

  /**
   * Merges the catalog's vanilla items with any items already overridden in the rule; the TreeSet
   * removes duplicates and sorts them.
   */
  private List<String> vanillaItems(boolean tables,String key){
    TreeSet<String> ids=new TreeSet<>((tables?tableCatalog:vanillaCatalog).getOrDefault(key,List.of()));
    LootConfig.Rule rule=rules(tables).get(key);
    if(rule!=null)ids.addAll(rule.vanillaItems.keySet());
    return List.copyOf(ids);
  }

  private final class VanillaList extends LootUi{
    private final Screen parent; private final boolean tables; private final String key; private String filter=""; private int itemPage;
    VanillaList(Screen parent,boolean tables,String key){super("Vanilla items | "+key);this.parent=parent;this.tables=tables;this.key=key;}
    @Override protected void init(){layout();rows=Math.max(1,(panelHeight-136)/25);EditBox search=addRenderableWidget(new EditBox(font,left+10,top+34,panelWidth-20,20,Component.literal("Search vanilla items")));search.setValue(filter);search.setHint(Component.literal("Search vanilla item ID..."));
      List<String> all=vanillaItems(tables,key),list=all.stream().filter(id->id.contains(filter.toLowerCase(Locale.ROOT))).toList();itemPage=Math.max(0,Math.min(itemPage,Math.max(0,(list.size()-1)/rows)));search.setResponder(value->{filter=value;itemPage=0;rebuildWidgets();});setInitialFocus(search);
      LootConfig.Rule rule=rules(tables).get(key);
      // No override reads Original, a disabled one reads Removed, and otherwise the keep chance
      // and either the custom range or vanilla quantity are shown.
      for(int i=0;i<rows&&itemPage*rows+i<list.size();i++){String id=list.get(itemPage*rows+i);LootConfig.VanillaItem o=rule==null?null:rule.vanillaItems.get(id);String status=o==null?"Original":!o.enabled?"Removed":"Keep "+o.keepChance+"% | "+(o.overrideQuantity?o.min+"–"+o.max:"vanilla qty");if(o!=null)status+=biomeSummary(o.biomes);button(id+" ["+status+"]",left+10,top+61+i*25,panelWidth-20,()->Screens.open(minecraft,new VanillaEditor(this,tables,key,id)));}
      paging(itemPage,list.size(),rows,p->{itemPage=p;rebuildWidgets();});
      // Picker does not return here itself; choosing opens VanillaEditor whose parent is this
      // list, so Back from it skips the picker.
      button("Other item...",left+10,top+panelHeight-27,100,()->Screens.open(minecraft,new Picker(this,"Choose item",itemIds,id->Screens.open(minecraft,new VanillaEditor(this,tables,key,id)),false)));
      footer("Back",this::onClose);note=rule!=null&&!rule.vanillaDrops?"Vanilla loot is OFF for this "+noun(tables)+".":"100% keeps vanilla chance; 50% halves it.";}
    @Override public void onClose(){Screens.open(minecraft,parent);}
  }

  /**
   * Edits one vanilla item override. Rows 0 and 2 are toggle buttons and the other rows are text
   * boxes, all held in fields between rebuilds.
   */
  private final class VanillaEditor extends LootUi{
    private static final String[] LABELS={"Vanilla item","Keep chance %","Quantity","Min quantity","Max quantity","Biomes (empty = all)"};
    private final Screen parent; private final boolean tables; private final String key,item;
    private boolean enabled,quantity; private String chance,min,max,biomes; private int fieldPage;
    private final Map<String,EditBox> boxes=new LinkedHashMap<>();
    /**
     * Starts from the stored override when present, otherwise from a fresh VanillaItem's defaults.
     */
    VanillaEditor(Screen parent,boolean tables,String key,String item){super(item);this.parent=parent;this.tables=tables;this.key=key;this.item=item;LootConfig.Rule rule=rules(tables).get(key);LootConfig.VanillaItem o=rule==null?new LootConfig.VanillaItem():rule.vanillaItems.getOrDefault(item,new LootConfig.VanillaItem());enabled=o.enabled;quantity=o.overrideQuantity;chance=""+o.keepChance;min=""+o.min;max=""+o.max;biomes=String.join(", ",o.biomes);}
    /**
     * Only boxes on the current field page exist, so each field is copied only when its box is
     * present; hidden fields keep their last value.
     */
    private void capture(){if(boxes.containsKey(LABELS[1]))chance=boxes.get(LABELS[1]).getValue();if(boxes.containsKey(LABELS[3]))min=boxes.get(LABELS[3]).getValue();if(boxes.containsKey(LABELS[4]))max=boxes.get(LABELS[4]).getValue();if(boxes.containsKey(LABELS[5]))biomes=boxes.get(LABELS[5]).getValue();}
    /**
     * capture runs before boxes.clear, so typed text is saved before the boxes are discarded. The
     * min and max boxes stay inactive unless the custom range is on.
     */
    @Override protected void init(){capture();layout();rows=Math.max(1,(panelHeight-93)/25);boxes.clear();for(int i=0;i<rows&&fieldPage*rows+i<LABELS.length;i++){int index=fieldPage*rows+i,x=left+panelWidth/2,y=top+37+i*25,w=panelWidth/2-10;if(index==0)button(enabled?"Enabled":"Removed",x,y,w,()->{capture();enabled=!enabled;rebuildWidgets();});else if(index==2)button(quantity?"Custom range":"Vanilla quantity",x,y,w,()->{capture();quantity=!quantity;rebuildWidgets();});else{EditBox box=addRenderableWidget(new EditBox(font,x,y,w,20,Component.literal(LABELS[index])));box.setMaxLength(index==5?2000:32);box.setValue(index==1?chance:index==3?min:index==4?max:biomes);box.active=index!=3&&index!=4||quantity;boxes.put(LABELS[index],box);}}paging(fieldPage,LABELS.length,rows,p->{capture();fieldPage=p;rebuildWidgets();});button("Apply",left+10,top+panelHeight-27,64,this::apply);button("Remove drop",left+80,top+panelHeight-27,88,()->{enabled=false;apply();});button("Restore vanilla",left+150,top+panelHeight-53,108,()->{LootConfig.Rule rule=rules(tables).get(key);if(rule!=null)rule.vanillaItems.remove(item);Screens.open(minecraft,parent);});button("Choose biome",left+262,top+panelHeight-53,100,()->{capture();chooseBiome(this,boxes.get(LABELS[5]),biomes,value->biomes=value);});footer("Cancel",this::onClose);if(note.isEmpty())note="Keep chance multiplies vanilla chance. Save global to activate.";}
    /**
     * Min and max are parsed even when the custom range is off, so they must stay numeric; "Remove
     * drop" goes through this same check. The override replaces any previous one and is counted
     * against MAX_ROWS only when the item is new.
     */
    private void apply(){capture();try{LootConfig.VanillaItem o=new LootConfig.VanillaItem();o.enabled=enabled;o.keepChance=Double.parseDouble(chance.trim());o.overrideQuantity=quantity;o.min=Integer.parseInt(min.trim());o.max=Integer.parseInt(max.trim());o.biomes=parseBiomes(biomes);LootConfig.validateVanilla(o);LootConfig.validateBiomes(o.biomes,biomeIds::contains);LootConfig.Rule rule=ruleFor(tables,key);if(!rule.vanillaItems.containsKey(item)&&rule.vanillaItems.size()>=LootConfig.MAX_ROWS)throw new IllegalArgumentException("Vanilla item limit reached");rule.vanillaItems.put(item,o);Screens.open(minecraft,parent);}catch(Exception e){note=e instanceof NumberFormatException?"Enter valid quantities and keep chance.":e.getMessage();}}
    @Override public void onClose(){Screens.open(minecraft,parent);}
    /**
     * Draws each visible field's label in the left half, on the same row step as its control.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float d){super.extractRenderState(g,mx,my,d);for(int i=0;i<rows&&fieldPage*rows+i<LABELS.length;i++)line(g,LABELS[fieldPage*rows+i],left+10,top+43+i*25,panelWidth/2-16,0xFFE2E2D6);}
  }

  /**
   * Adds a custom drop when original is null, otherwise edits that row. The fields live in strings
   * between rebuilds, as in VanillaEditor.
   */
  private final class DropEditor extends LootUi {
    private static final String[] LABELS={"Item ID","Min quantity","Max quantity","Drop chance %","Biomes (empty = all)"};
    private final Screen parent; private final boolean tables; private final String key; private final LootConfig.Drop original;
    private String item,min,max,chance,biomes; private final Map<String,EditBox> boxes=new LinkedHashMap<>(); private int fieldPage;
    DropEditor(Screen parent,boolean tables,String key,LootConfig.Drop original){super(original==null?"Add custom drop":"Edit custom drop");this.parent=parent;this.tables=tables;this.key=key;this.original=original;LootConfig.Drop value=original==null?new LootConfig.Drop():original;item=value.item;min=""+value.min;max=""+value.max;chance=""+value.chance;biomes=String.join(", ",value.biomes);}
    private void capture(){if(boxes.containsKey(LABELS[0]))item=boxes.get(LABELS[0]).getValue();if(boxes.containsKey(LABELS[1]))min=boxes.get(LABELS[1]).getValue();if(boxes.containsKey(LABELS[2]))max=boxes.get(LABELS[2]).getValue();if(boxes.containsKey(LABELS[3]))chance=boxes.get(LABELS[3]).getValue();if(boxes.containsKey(LABELS[4]))biomes=boxes.get(LABELS[4]).getValue();}
    /**
     * "Remove" is active only for an existing row and removes it by equality from the rule's item
     * list.
     */
    @Override protected void init(){capture();layout();boxes.clear();String[]values={item,min,max,chance,biomes};for(int i=0;i<rows&&fieldPage*rows+i<LABELS.length;i++){int index=fieldPage*rows+i;EditBox box=addRenderableWidget(new EditBox(font,left+panelWidth/2,top+37+i*25,panelWidth/2-10,20,Component.literal(LABELS[index])));box.setMaxLength(index==4?2000:180);box.setValue(values[index]);boxes.put(LABELS[index],box);}paging(fieldPage,LABELS.length,rows,p->{capture();fieldPage=p;rebuildWidgets();});button("Choose item",left+150,top+panelHeight-53,100,()->{capture();Screens.open(minecraft,new Picker(this,"Choose item",itemIds,value->{item=value;if(boxes.containsKey(LABELS[0]))boxes.get(LABELS[0]).setValue(value);},true));});button("Choose biome",left+254,top+panelHeight-53,100,()->{capture();chooseBiome(this,boxes.get(LABELS[4]),biomes,value->biomes=value);});button("Apply",left+10,top+panelHeight-27,64,this::apply);button("Remove",left+80,top+panelHeight-27,64,()->confirm("Remove this custom drop?",()->{LootConfig.Rule rule=rules(tables).get(key);if(rule!=null)rule.items.remove(original);Screens.open(minecraft,parent);})).active=original!=null;footer("Cancel",this::onClose);}
    /**
     * An edit finds its row with indexOf(original) and replaces it at the same index, so order is
     * kept; a row removed in the meantime makes apply fail with a message.
     */
    private void apply(){capture();try{LootConfig.Drop next=new LootConfig.Drop();next.item=item.trim();next.min=Integer.parseInt(min.trim());next.max=Integer.parseInt(max.trim());next.chance=Double.parseDouble(chance.trim());next.biomes=parseBiomes(biomes);LootConfig.validateDrop(next,itemIds::contains);LootConfig.validateBiomes(next.biomes,biomeIds::contains);LootConfig.Rule rule=ruleFor(tables,key);if(original==null){if(rule.items.size()>=LootConfig.MAX_ROWS)throw new IllegalArgumentException("Item row limit reached");rule.items.add(next);}else{int index=rule.items.indexOf(original);if(index<0)throw new IllegalArgumentException("Row no longer exists");rule.items.set(index,next);}Screens.open(minecraft,parent);}catch(Exception e){note=e instanceof NumberFormatException?"Enter valid numeric quantities and chance.":e.getMessage();}}
    @Override public void onClose(){Screens.open(minecraft,parent);}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float d){super.extractRenderState(g,mx,my,d);for(int i=0;i<rows&&fieldPage*rows+i<LABELS.length;i++)line(g,LABELS[fieldPage*rows+i],left+10,top+43+i*25,panelWidth/2-16,0xFFE2E2D6);}
  }

  /**
   * Drops the "minecraft:" namespace for display only; null shows as empty.
   */
  private static String shortId(String id){return id==null?"":id.replace("minecraft:","");}
  private static String blank(Object value){return value==null?"":String.valueOf(value);}
  private static String item(String text){return text.isBlank()?null:text.trim();}
  /**
   * Blank text maps to null, which TradeEditor stores to mean "keep the original value"; non-blank
   * text must parse or a NumberFormatException reaches the form.
   */
  private static Integer integer(String text){return text.isBlank()?null:Integer.parseInt(text.trim());}
  private static Double decimal(String text){return text.isBlank()?null:Double.parseDouble(text.trim());}
  /**
   * For example 3 of minecraft:emerald and no extra cost buying 1 of minecraft:bread shows as "3
   * emerald → 1 bread".
   */
  private static String customLabel(LootConfig.CustomTrade t){
    return t.costCount+" "+shortId(t.costItem)+(t.extraCostItem.isEmpty()?"":" + "+t.extraCostCount+" "+shortId(t.extraCostItem))+" → "+t.resultCount+" "+shortId(t.resultItem);
  }

  /**
   * Lists the catalog trades of one set followed by the trades added to it in the draft. A row
   * index past the catalog size maps into the added list.
   */
  private final class TradeSetEditor extends LootUi {
    private final String set; private int listPage;
    TradeSetEditor(String set){super("Trades | "+set);this.set=set;}
    @Override protected void init(){
      layout(); rows=Math.max(1,(panelHeight-109)/25);
      List<String> vanilla=tradeSets.getOrDefault(set,List.of()); List<LootConfig.CustomTrade> added=draft.tradeSets.getOrDefault(set,List.of());
      // With 5 catalog trades, 2 added ones and 6 rows, total is 7 and the last page is (7 - 1) /
      // 6 = 1.
      int total=vanilla.size()+added.size(); listPage=Math.max(0,Math.min(listPage,Math.max(0,(total-1)/rows)));
      for(int i=0;i<rows&&listPage*rows+i<total;i++){int index=listPage*rows+i;if(index<vanilla.size()){String trade=vanilla.get(index);LootConfig.TradeOverride override=draft.trades.get(trade);String status=override==null?"Original":override.enabled?"Changed":"Removed";button(tradeLabels.getOrDefault(trade,trade)+" ["+status+"]",left+10,top+34+i*25,panelWidth-20,()->Screens.open(minecraft,new TradeEditor(this,trade)));}
        else{LootConfig.CustomTrade trade=added.get(index-vanilla.size());button("Added: "+customLabel(trade)+" | "+trade.chance+"%",left+10,top+34+i*25,panelWidth-20,()->Screens.open(minecraft,new CustomTradeEditor(this,set,trade)));}}
      paging(listPage,total,rows,p->{listPage=p;rebuildWidgets();});
      // Adding is disabled once the set holds MAX_TRADE_COUNT added trades.
      button("Add trade",left+10,top+panelHeight-27,80,()->Screens.open(minecraft,new CustomTradeEditor(this,set,null))).active=added.size()<LootConfig.MAX_TRADE_COUNT;footer("Back",this::onClose);
      if(note.isEmpty())note="Applies to offers generated after Save global; existing offers stay.";
    }
    @Override public void onClose(){Screens.open(minecraft,LootEditor.this);}
  }

  /**
   * Shared paged text form. Subclasses read and write the values array by field index, and boxes
   * maps only the visible indexes to their widgets.
   */
  private abstract class Form extends LootUi {
    protected final Screen parent; private final String[] labels; protected final String[]values; private final Map<Integer,EditBox> boxes=new HashMap<>(); private int fieldPage;
    Form(Screen parent,String title,String[]labels,String[]values){super(title);this.parent=parent;this.labels=labels;this.values=values;}
    protected void capture(){boxes.forEach((i,b)->values[i]=b.getValue());}
    /**
     * Apply returns to the parent only when apply() succeeds. NumberFormatException is caught
     * first because it extends IllegalArgumentException; in the other order the generic validation
     * message would hide it.
     */
    @Override protected void init(){capture();layout();boxes.clear();for(int i=0;i<rows&&fieldPage*rows+i<labels.length;i++){int index=fieldPage*rows+i;EditBox box=addRenderableWidget(new EditBox(font,left+panelWidth/2,top+37+i*25,panelWidth/2-10,20,Component.literal(labels[index])));box.setMaxLength(180);box.setValue(values[index]);boxes.put(index,box);}paging(fieldPage,labels.length,rows,p->{capture();fieldPage=p;rebuildWidgets();});button("Apply",left+10,top+panelHeight-27,64,()->{capture();try{apply();Screens.open(minecraft,parent);}catch(NumberFormatException e){note="Enter whole numbers for counts, uses and XP.";}catch(IllegalArgumentException e){note=e.getMessage();}});buttons();footer("Cancel",this::onClose);}
    protected abstract void buttons(); protected abstract void apply();
    /**
     * The picked item is written to values and, if that field is on the current page, into its box
     * as well.
     */
    protected void chooseItem(int index){capture();Screens.open(minecraft,new Picker(this,"Choose item for "+labels[index],itemIds,value->{values[index]=value;EditBox box=boxes.get(index);if(box!=null)box.setValue(value);},true));}
    @Override public void onClose(){Screens.open(minecraft,parent);}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float d){super.extractRenderState(g,mx,my,d);for(int i=0;i<rows&&fieldPage*rows+i<labels.length;i++)line(g,labels[fieldPage*rows+i],left+10,top+43+i*25,panelWidth/2-16,0xFFE2E2D6);}
  }

  /**
   * Overrides one catalog trade; a blank field becomes null and keeps that part of the original
   * trade.
   */
  private final class TradeEditor extends Form {
    private static final String[] LABELS={"Cost item","Cost count","Extra cost item (none = remove)","Extra cost count","Result item","Result count","Max uses","XP","Price multiplier"};
    private final String trade; private boolean enabled;
    /**
     * A stored removeExtraCost is shown as the word "none", the same input that apply turns back
     * into the flag.
     */
    TradeEditor(Screen parent,String trade){super(parent,trade,LABELS,new String[LABELS.length]);this.trade=trade;LootConfig.TradeOverride value=draft.trades.getOrDefault(trade,new LootConfig.TradeOverride());enabled=value.enabled;String[]initial={blank(value.costItem),blank(value.costCount),value.removeExtraCost?"none":blank(value.extraCostItem),blank(value.extraCostCount),blank(value.resultItem),blank(value.resultCount),blank(value.maxUses),blank(value.xp),blank(value.priceMultiplier)};System.arraycopy(initial,0,values,0,LABELS.length);note="Original: "+tradeLabels.getOrDefault(trade,trade)+". Empty fields keep the original.";}
    /**
     * Restore removes the whole override, including a removed state.
     */
    @Override protected void buttons(){button(enabled?"Trade: ON":"Trade: Removed",left+150,top+panelHeight-53,110,()->{capture();enabled=!enabled;rebuildWidgets();});button("Restore original",left+80,top+panelHeight-27,110,()->{draft.trades.remove(trade);Screens.open(minecraft,parent);});button("Choose result",left+264,top+panelHeight-53,100,()->chooseItem(4));}
    /**
     * "none" in any letter case sets removeExtraCost and leaves extraCostItem null. A new trade
     * key is refused once the draft holds MAX_TRADES overrides.
     */
    @Override protected void apply(){LootConfig.TradeOverride value=new LootConfig.TradeOverride();value.enabled=enabled;value.costItem=item(values[0]);value.costCount=integer(values[1]);if(values[2].trim().equalsIgnoreCase("none"))value.removeExtraCost=true;else value.extraCostItem=item(values[2]);value.extraCostCount=integer(values[3]);value.resultItem=item(values[4]);value.resultCount=integer(values[5]);value.maxUses=integer(values[6]);value.xp=integer(values[7]);value.priceMultiplier=decimal(values[8]);LootConfig.validateTradeOverride(value,itemIds::contains);if(!draft.trades.containsKey(trade)&&draft.trades.size()>=LootConfig.MAX_TRADES)throw new IllegalArgumentException("Trade change limit reached");draft.trades.put(trade,value);}
  }

  private final class CustomTradeEditor extends Form {
    private static final String[] LABELS={"Cost item","Cost count","Extra cost item (empty = none)","Extra cost count","Result item","Result count","Max uses","XP","Price multiplier","Chance %"};
    private final String set; private final LootConfig.CustomTrade original;
    CustomTradeEditor(Screen parent,String set,LootConfig.CustomTrade original){super(parent,original==null?"Add trade | "+set:"Edit added trade",LABELS,new String[LABELS.length]);this.set=set;this.original=original;LootConfig.CustomTrade v=original==null?new LootConfig.CustomTrade():original;String[]initial={v.costItem,""+v.costCount,v.extraCostItem,""+v.extraCostCount,v.resultItem,""+v.resultCount,""+v.maxUses,""+v.xp,""+v.priceMultiplier,""+v.chance};System.arraycopy(initial,0,values,0,LABELS.length);}
    /**
     * Removes by equality and drops the set's entry when its list becomes empty.
     */
    @Override protected void buttons(){button("Remove",left+80,top+panelHeight-27,64,()->confirm("Remove this added trade?",()->{List<LootConfig.CustomTrade>list=draft.tradeSets.get(set);if(list!=null){list.remove(original);if(list.isEmpty())draft.tradeSets.remove(set);}Screens.open(minecraft,parent);})).active=original!=null;button("Choose cost",left+150,top+panelHeight-53,100,()->chooseItem(0));button("Choose result",left+254,top+panelHeight-53,100,()->chooseItem(4));}
    /**
     * A blank extra cost count defaults to 1, while every other number field must parse. The set
     * limit is checked before computeIfAbsent, so no new set is created past MAX_TRADE_SETS.
     */
    @Override protected void apply(){LootConfig.CustomTrade next=new LootConfig.CustomTrade();next.costItem=values[0].trim();next.costCount=Integer.parseInt(values[1].trim());next.extraCostItem=values[2].trim();next.extraCostCount=values[3].isBlank()?1:Integer.parseInt(values[3].trim());next.resultItem=values[4].trim();next.resultCount=Integer.parseInt(values[5].trim());next.maxUses=Integer.parseInt(values[6].trim());next.xp=Integer.parseInt(values[7].trim());next.priceMultiplier=Double.parseDouble(values[8].trim());next.chance=Double.parseDouble(values[9].trim());LootConfig.validateCustomTrade(next,itemIds::contains);if(!draft.tradeSets.containsKey(set)&&draft.tradeSets.size()>=LootConfig.MAX_TRADE_SETS)throw new IllegalArgumentException("Trade set limit reached");List<LootConfig.CustomTrade>list=draft.tradeSets.computeIfAbsent(set,k->new ArrayList<>());if(original==null){if(list.size()>=LootConfig.MAX_TRADE_COUNT)throw new IllegalArgumentException("Added trade limit reached");list.add(next);}else{int index=list.indexOf(original);if(index<0)throw new IllegalArgumentException("Trade no longer exists");list.set(index,next);}}
  }

  /**
   * Searchable list of IDs. returnAfterChoice decides whether choosing reopens the parent or
   * leaves the callback to open the next screen.
   */
  private final class Picker extends LootUi {
    private final Screen parent; private final List<String> choices; private final Consumer<String> choose; private final boolean returnAfterChoice; private String filter=""; private int pickPage;
    Picker(Screen parent,String title,List<String> choices,Consumer<String>choose,boolean returnAfterChoice){super(title);this.parent=parent;this.choices=choices;this.choose=choose;this.returnAfterChoice=returnAfterChoice;}
    /**
     * Filtering and page clamping follow the main screen; the callback runs before any return, so
     * it can update the parent's fields first.
     */
    @Override protected void init(){layout();rows=Math.max(1,(panelHeight-136)/25);EditBox box=addRenderableWidget(new EditBox(font,left+10,top+34,panelWidth-20,20,Component.literal("Search")));box.setValue(filter);box.setHint(Component.literal("Search ID..."));List<String>list=choices.stream().filter(s->s.contains(filter.toLowerCase(Locale.ROOT))).toList();pickPage=Math.max(0,Math.min(pickPage,Math.max(0,(list.size()-1)/rows)));box.setResponder(s->{filter=s;pickPage=0;rebuildWidgets();});setInitialFocus(box);for(int i=0;i<rows&&pickPage*rows+i<list.size();i++){String value=list.get(pickPage*rows+i);button(value,left+10,top+61+i*25,panelWidth-20,()->{choose.accept(value);if(returnAfterChoice)Screens.open(minecraft,parent);});}paging(pickPage,list.size(),rows,p->{pickPage=p;rebuildWidgets();});footer("Back",this::onClose);}
    @Override public void onClose(){Screens.open(minecraft,parent);}
  }
}
