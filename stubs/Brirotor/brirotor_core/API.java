/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's API as the project reaches it through CoreApi.api(): one accessor per service hub, plus
 * registerTutorial.
 */
package Brirotor.brirotor_core;

import Brirotor.brirotor_core._advancedMethods.areaHandler.AreaInterface;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Brirotor.brirotor_core._coreMethods.dataStorage.DataService;
import Brirotor.brirotor_core._coreMethods.eventRegulator.PriorityService;
import Brirotor.brirotor_core._uiMethods.autoGui.GuiService;
import Brirotor.brirotor_core._uiMethods.settings.SettingsService;
import Brirotor.brirotor_core.admin.AdminService;
import Brirotor.brirotor_core.blocks.BlockService;
import Brirotor.brirotor_core.commands.CoreCommandsInterface;
import Brirotor.brirotor_core.compat.CompatService;
import Brirotor.brirotor_core.compat.dialog.DialogService;
import Brirotor.brirotor_core.item.LootService;
import Brirotor.brirotor_core.lang.LangService;
import Brirotor.brirotor_core.message.MessageService;
import Brirotor.brirotor_core.packet.PackageService;
import Brirotor.brirotor_core.runtime.RuntimeService;
import Brirotor.brirotor_core.schedule.TaskService;
import Brirotor.brirotor_core.worldevent.EventService;

import org.bukkit.plugin.Plugin;

public interface API {
    GuiService gui();

    DialogService dialogs();

    CompatService compat();

    MessageService message();

    SettingsService settings();

    PlaceholderInterface placeholders();

    LangService lang();

    LootService loot();

    AdminService admin();

    DataService data();

    CoreCommandsInterface command();

    TaskService tasks();

    PriorityService priority();

    AreaInterface area();

    PackageService packages();

    BlockService blocks();

    RuntimeService runtime();

    EventService events();

    /** Adds (or replaces) the owner's "tutorial" entry in the menu registry. */
    void registerTutorial(Plugin owner);
}
