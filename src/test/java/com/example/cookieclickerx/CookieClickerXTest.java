/*
 * Drives the CookieClickerX plug-in end to end through StandInServer. Each test writes an optional
 * config.yml into a temporary folder, then starts a server that loads the plug-in from
 * target/classes. It then types lines such as joins, commands, clicks and waits, and checks the
 * printed text or the config file. All output goes to one in-memory stream that run empties after
 * each batch, so every assertion sees only the text of its own lines. start must come first in
 * each test, since run and plugin use the server it makes; a second start, as in the save test,
 * replaces both but keeps the same folder.
 */
package com.example.cookieclickerx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.standin.StandInServer;

/** Plays the plug-in through the stand-in server, loaded from target/classes as its start loads the jar. */
class CookieClickerXTest {
    /**
     * JUnit gives each test a fresh folder as the server root, so
     * plugins/CookieClickerX/config.yml never carries over from one test to the next.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;
    private CookieClickerX plugin;

    /** Enables the plug-in; yaml, when given, is written after the default config.yml before the start. */
    private String start(boolean vault, String yaml) throws Exception {
        // The file is written before the server exists so the plug-in finds it on enable.
        // Appending to the packaged default keeps every other setting. Without yaml the plug-in
        // writes its default itself, or on a second start keeps the file already in the folder, as
        // the save test relies on.
        if (yaml != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), Files.readString(Path.of("target/classes/config.yml")) + yaml);
        }
        // Server lines, player and console messages and the plug-in's log records all print to
        // this one stream, so one buffer holds everything a line caused.
        server = new StandInServer(dir, vault, new PrintStream(output, true, UTF_8));
        // The cast holds because load returns the enabled main class named in plugin.yml; keeping
        // it lets tests call getHelperPrice and reloadPlugin directly.
        plugin = (CookieClickerX) server.load(new File("target/classes"));
        return run();
    }

    private String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        // Returns everything printed since the previous call, then clears the buffer; called with
        // no lines, as start does, that is the enable log.
        String text = output.toString(UTF_8);
        output.reset();
        return text;
    }

    private Path config() {
        return dir.toPath().resolve("plugins/CookieClickerX/config.yml");
    }

    private static String players(String... nameAndFields) {
        StringBuilder yaml = new StringBuilder("players:\n");
        for (int i = 0; i < nameAndFields.length; i += 2) {
            yaml.append("  ").append(StandInServer.uuidOf(nameAndFields[i])).append(": {").append(nameAndFields[i + 1]).append("}\n");
        }
        return yaml.toString();
    }

    private static void has(String text, String... parts) {
        for (String part : parts) {
            // On failure the message names the missing part and shows the whole text; the lambda
            // only builds it then.
            assertTrue(text.contains(part), () -> "missing \"" + part + "\" in:\n" + text);
        }
    }

    @Test
    void enableWritesConfigRegistersCommandsAndHooksVault() throws Exception {
        String log = start(true, null);
        assertTrue(Files.isRegularFile(config()));
        has(log, "CookieClickerX has been enabled!");
        assertFalse(log.contains("Vault not found"));
        // With Vault hooked, the shop's slot 22 offers the cookie-to-money converter; the next
        // test shows it missing without Vault.
        has(run("join Steve", "Steve /cookieshop", "Steve look"), "slot 22: GOLD_INGOT 'Convert Cookies to Money'");
    }

    @Test
    void withoutVaultMoneyStaysOff() throws Exception {
        has(start(false, null), "[SEVERE] [CookieClickerX] Vault not found! Economy features disabled.");
        assertFalse(run("join Steve", "Steve /cookieshop", "Steve look").contains("GOLD_INGOT"));
    }

    @Test
    void clickerGuiShowsANewPlayersStart() throws Exception {
        start(true, null);
        // A player with no saved data starts at 0 cookies with a click worth 1, and the clicker
        // GUI places its controls between slots 11 and 44.
        has(run("join Steve", "Steve /clicker", "Steve look"), "Steve sees Cookie Clicker:",
                "slot 22: COOKIE 'Click Me!' [Click to get 1 cookies! | Cookies: 0]", "slot 11: REDSTONE 'Auto-Clicker'",
                "slot 15: GOLDEN_APPLE 'Click Value Upgrade'", "slot 29: BREAD 'Grandma'", "slot 34: BEACON 'Temple'",
                "slot 40: NETHER_STAR 'Prestige 1'", "slot 44: CHEST 'Cookie Shop'");
    }

    @Test
    void maxPrestigeShowsTheDragonEggAndOffersNoPrestige() throws Exception {
        start(true, players("Steve", "cookies: 2000000000, prestigeLevel: 4"));
        // Level 4 is the top: slot 40 shows the dragon egg, and clicking it asks for no
        // confirmation even with 2,000,000,000 cookies.
        String out = run("join Steve", "Steve /cookieclicker", "Steve click 40", "Steve look");
        has(out, "slot 40: DRAGON_EGG 'Maximum Prestige Reached!' [Prestige: 4");
        assertFalse(out.contains("Are you sure"));
    }

    @Test
    void clickingTheCookieAddsTheClickValue() throws Exception {
        start(true, null);
        has(run("join Steve", "Steve /cookieclicker", "Steve click 22", "Steve look"), "Cookies: 1]");
    }

    @Test
    void clicksWithinTheCooldownCountOnceAndPrestigeMultipliesThem() throws Exception {
        start(true, players("Steve", "clickValue: 2, prestigeLevel: 1"));
        // clickValue 2 at prestige 1 pays 6 a click, the 3.0x bonus. Of these two clicks with no
        // pause between them only one pays.
        run("join Steve", "Steve /cookieclicker", "Steve click 22", "Steve click 22");
        Thread.sleep(60);
        // After the 60 ms pause the next click pays again, so 6 + 6 = 12 in all.
        has(run("Steve click 22", "Steve look"), "Click to get 6 cookies! | Cookies: 12 |");
    }

    @Test
    void autoClickerPaysEachSecond() throws Exception {
        start(true, players("Steve", "cookies: 2000"));
        // 2000 cookies buy exactly one auto-clicker and leave 0. wait 1 runs 20 ticks, after which
        // it has paid 1 cookie.
        run("join Steve", "Steve /cookieclicker", "Steve click 11", "wait 1");
        has(run("Steve /cookieclicker", "Steve look"), "Current level: 1 | Cookies per second: 1", "Cookies: 1]");
    }

    @Test
    void autoClickerNeedsCookiesCostsLessAfterPrestigeAndPaysNoOfflinePlayer() throws Exception {
        start(true, players("Steve", "cookies: 1817, prestigeLevel: 1"));
        // At prestige 1 the auto-clicker costs 1818, so 1817 is one short.
        has(run("join Steve", "Steve /cookieclicker", "Steve click 11"), "You don't have enough cookies!");
        // The click adds 3 to make 1820, and buying leaves 2. Steve is offline during the wait, so
        // he still has 2 after rejoining.
        run("Steve click 22", "Steve click 11", "leave Steve", "wait 1", "join Steve");
        has(run("Steve /cookieclicker", "Steve look"), "Auto-Clicker' [Current level: 1", "Cookies: 2 | Prestige Bonus: 3.0x]");
    }

    @Test
    void helperPaysCountTimesBaseValueTimesTypeMultiplier() throws Exception {
        start(true, players("Steve", "cookies: 7500"));
        // The clicker GUI's top holds 45 slots, so slot 75 is Steve's own slot 30, where the stone
        // lies; that click buys no helper.
        run("join Steve", "Steve /cookieclicker", "Steve hold stone 30", "Steve click 75");
        assertEquals(7500, plugin.getHelperPrice(StandInServer.uuidOf("Steve"), 1), "own slot 30 bought nothing");
        // GUI slot 30 buys the Farm, helper 1, for all 7500 cookies. Its next price becomes 24000,
        // and one second later it has paid 4.
        run("Steve click 30", "wait 1");
        assertEquals(24000, plugin.getHelperPrice(StandInServer.uuidOf("Steve"), 1));
        has(run("Steve /cookieclicker", "Steve look"), "Farm' [Current level: 1 | Cookies per second: 4", "Cookies: 4]");
    }

    @Test
    void clickUpgradeRaisesTheBaseValue() throws Exception {
        start(true, players("Steve", "cookies: 320"));
        // The first click upgrade costs exactly 320, leaving 0.
        has(run("join Steve", "Steve /cookieclicker", "Steve click 15", "Steve look"), "Base value: 2", "Cookies: 0]");
    }

    @Test
    void clickUpgradeChecksTheBalanceBeforeTheCap() throws Exception {
        // Both players sit at the configured cap of 2. Alex's 500 cookies fail the price check,
        // which proves the balance is tested first. Steve's 1000 pass it and so reach the cap
        // message.
        start(true, players("Steve", "cookies: 1000, clickValue: 2", "Alex", "cookies: 500, clickValue: 2")
                + "clickUpgrade: {maxValue: 2}\n");
        has(run("join Steve", "Steve /cookieclicker", "Steve click 15"), "You've reached the maximum click value!");
        has(run("join Alex", "Alex /cookieclicker", "Alex click 15"), "You don't have enough cookies!");
    }

    @Test
    void confirmedPrestigeResetsProgressAndGivesTokens() throws Exception {
        // helper_0 is the Grandma count.
        start(true, players("Steve", "cookies: 1000000, clickValue: 5, autoClickers: 2, helper_0: 1"));
        has(run("join Steve", "Steve /cookieclicker", "Steve click 40"), "Are you sure you want to prestige?");
        has(run("Steve /cookieclicker confirm"), "prestiged to level 1 and earned 1 prestige tokens!");
        // Prestige clears cookies, click value, auto-clickers and helpers. Only level 1 remains,
        // and its 3x bonus makes a base-1 click worth 3.
        has(run("Steve /cookieclicker", "Steve look"), "Click to get 3 cookies! | Cookies: 0 |", "Base value: 1",
                "Auto-Clicker' [Current level: 0", "Grandma' [Current level: 0", "'Prestige 2' [Current Prestige: 1 | Tokens: 1");
    }

    @Test
    void prestigeNeedsAPendingRequestAndEnoughCookiesAtConfirm() throws Exception {
        // 1,001,999 cookies pass the 1.0M need when slot 40 is clicked; /clicker reaches the same
        // command as /cookieclicker.
        start(true, players("Steve", "cookies: 1001999"));
        has(run("join Steve", "Steve /clicker confirm"), "You don't have a pending prestige!");
        has(run("Steve /cookieclicker cancel"), "You don't have a pending prestige!");
        has(run("Steve /cookieclicker", "Steve click 40", "Steve /clicker cancel"), "Prestige cancelled.");
        // Reopening the GUI keeps the request pending. Buying an auto-clicker for 2000 leaves
        // 999,999, so the confirm fails.
        run("Steve /cookieclicker", "Steve click 40", "Steve /cookieclicker", "Steve click 11");
        has(run("Steve /clicker confirm"), "You need 1.0M cookies to prestige!");
    }

    @Test
    void shopShowsCountersAndItemsAndGoesBack() throws Exception {
        start(true, players("Steve", "cookies: 1500, prestigeTokens: 2")
                + "shop:\n  items:\n    cake: {name: Cake, material: BREAD, price: 100}\n    star: {name: Star, material: NETHER_STAR, tokenPrice: 1}\n");
        // 1500 shows as 1.5K. Cookie-priced items start at slot 19 and token-priced ones at slot
        // 37.
        has(run("join Steve", "Steve /cookieclicker", "Steve click 44", "Steve look"), "Steve sees Cookie Shop:",
                "slot 3: COOKIE 'Your Cookies' [Cookies: 1.5K]", "slot 5: NETHER_STAR 'Your Prestige Tokens' [Tokens: 2",
                "slot 19: BREAD 'Cake' [Price: 100 cookies]", "slot 37: NETHER_STAR 'Star' [Price: 1 prestige tokens]",
                "slot 49: BARRIER 'Back to Clicker'");
        has(run("Steve click 49", "Steve look"), "Steve sees Cookie Clicker:");
    }

    @Test
    void buyingACookieItemRunsItsCommandFromTheConsole() throws Exception {
        start(true, players("Steve", "cookies: 150")
                + "shop:\n  items:\n    cake: {name: Cake, material: BREAD, price: 100, command: 'give %player% cake 1'}\n");
        // %player% becomes Steve. The command goes to dispatchCommand, which prints it as [server
        // runs] because it is no plug-in command. 150 − 100 leaves 50, too few for a second
        // purchase.
        has(run("join Steve", "Steve /cookieshop", "Steve click 19", "Steve look"), "[server runs] give Steve cake 1",
                "Purchased Cake for 100 cookies!", "[Cookies: 50]");
        has(run("Steve click 19"), "You don't have enough cookies!");
    }

    @Test
    void buyingAPrestigeItemWithTokensGivesTheNamedItem() throws Exception {
        start(true, players("Steve", "prestigeTokens: 1")
                + "shop:\n  items:\n    star: {name: Star, material: NETHER_STAR, tokenPrice: 1}\n");
        // A token item lands in Steve's own slot 0 under its configured name.
        has(run("join Steve", "Steve /cookieshop", "Steve click 37", "Steve look"), "Purchased Star for 1 prestige tokens!",
                "[Tokens: 0", "Steve's own items:\n  slot 0: NETHER_STAR 'Star'");
        has(run("Steve click 37"), "You don't have enough prestige tokens!");
    }

    @Test
    void cookiesConvertToMoneyByTheBatchOrAll() throws Exception {
        start(true, players("Steve", "cookies: 35000") + "shop: {items: {a: {name: A, material: BREAD, price: 1}, "
                + "b: {name: B, material: BREAD, price: 1}, c: {name: C, material: BREAD, price: 1}, d: {name: D, material: WHEAT, price: 1}}}\n");
        // Three cookie items fill slots 19 to 21, so the fourth goes to 23, skipping 22, where the
        // converter sits.
        has(run("join Steve", "Steve /cookieshop", "Steve look"), "slot 22: GOLD_INGOT", "slot 23: WHEAT 'D'");
        has(run("Steve click 22"), "Converted 10.0K cookies to $1!",
                "[Vault] Deposited $1.00 to Steve; balance $1.00");
        // A shift click converts every whole batch: the 25,000 left make two batches for $2, and
        // 5,000 stay.
        has(run("Steve shiftclick 22", "Steve look"), "Converted 20.0K cookies to $2!", "balance $3.00", "[Cookies: 5.0K]");
        // 5,000 is below one batch.
        has(run("Steve click 22"), "You need at least 10000 cookies to convert to money!");
        has(run("Steve click 23"), "Purchased D for 1 cookies!");
    }

    @Test
    void adminGuiIsForAdminsAndTellsHowToAddAnItem() throws Exception {
        start(true, null);
        has(run("join Alex", "Alex /cookieadmin"), "You don't have permission to use this command!");
        has(run("join Steve op", "Steve /cookieadmin", "Steve look"), "Steve sees Cookie Admin:",
                "slot 13: WRITABLE_BOOK 'Create Shop Item'");
        // The button closes the GUI, leaving the default Crafting view open, and explains how to
        // add the held item.
        has(run("Steve click 13", "Steve look"), "Then use /cookieadmin additem <name> <price> [command]", "Steve sees Crafting:");
    }

    @Test
    void addItemSavesTheHeldItemAndShowsItInTheShop() throws Exception {
        start(true, null);
        // The words after the price form the command, which is saved with %player% as typed.
        has(run("join Steve op", "Steve hold golden_apple", "Steve /cookieadmin additem Apple 100 give %player% apple"),
                "Added Apple to the shop for 100 cookies!");
        has(Files.readString(config()), "name: Apple", "command: give %player% apple");
        has(run("Steve /cookieshop", "Steve look"), "slot 19: GOLDEN_APPLE 'Apple' [Price: 100 cookies | Special item with command effect]");
    }

    @Test
    void addItemChecksItsArgumentsAndTheHand() throws Exception {
        start(true, null);
        has(run("join Steve op", "Steve /cookieadmin additem Apple"), "Usage: /cookieadmin additem <name> <price> [command]");
        has(run("Steve /cookieadmin additem Apple ten"), "Price must be a number!");
        has(run("Steve /cookieadmin additem Apple 10"), "You must be holding an item!");
    }

    @Test
    void addPrestigeItemShowsItAmongTheTokenItems() throws Exception {
        start(true, null);
        has(run("join Steve op", "Steve hold nether_star", "Steve /cookieadmin addprestigeitem Star 5"),
                "Added Star to the shop for 5 prestige tokens!");
        has(run("Steve /cookieshop", "Steve look"), "slot 37: NETHER_STAR 'Star' [Price: 5 prestige tokens]");
    }

    @Test
    void reloadRereadsTheConfigAndAnUnknownSubcommandShowsTheUsage() throws Exception {
        start(true, null);
        // The item is appended after start, so only the reload can bring it into the shop.
        Files.writeString(config(), "shop:\n  items:\n    cake: {name: Cake, material: BREAD, price: 100}\n", StandardOpenOption.APPEND);
        has(run("join Steve op", "Steve /cookieadmin reload", "Steve /cookieshop", "Steve look"), "Configuration reloaded!",
                "slot 19: BREAD 'Cake'");
        // An unknown subcommand answers with the usage line.
        has(run("Steve /cookieadmin frobnicate"), "to Steve: /cookieadmin [additem <name> <price> [command] | addprestigeitem");
    }

    @Test
    void dataIsSavedOnDisableAndRestoredOnTheNextEnable() throws Exception {
        start(true, players("Steve", "cookies: 5000, prestigeTokens: 3"));
        // click 29 spends all 5000 on a Grandma and the click adds 1. stop then disables the
        // plug-in, which saves to config.yml.
        run("join Steve", "Steve /cookieclicker", "Steve click 29", "Steve click 22", "stop");
        start(true, null);
        // One Grandma owned raises helper 0's price to 16000.
        assertEquals(16000, plugin.getHelperPrice(StandInServer.uuidOf("Steve"), 0));
        has(run("join Steve", "Steve /cookieclicker", "Steve look"), "Cookies: 1]", "Grandma' [Current level: 1", "Tokens: 3");
    }

    @Test
    void consoleCannotUsePlayerCommands() throws Exception {
        start(true, null);
        // A line starting with / runs as the console.
        has(run("/cookieclicker"), "to console: This command can only be used by players!");
    }

    @Test
    void reloadPluginSavesAndReloadsPlayerData() throws Exception {
        start(true, null);
        run("join Steve", "Steve /cookieclicker", "Steve click 22");
        // Called directly, reloadPlugin writes Steve's single cookie to config.yml and keeps it
        // loaded. Its message reaches Steve, who is still online.
        plugin.reloadPlugin();
        has(Files.readString(config()), "cookies: 1");
        has(run("Steve /cookieclicker", "Steve look"), "CookieClickerX has been reloaded!", "Cookies: 1]");
    }
}
