/*
 * Turns GameState into bytes and back for the record store. write serializes the map id, the
 * leader's tile, the money, the party, the items and the switches in a fixed order, and load reads
 * them back in that same order, so the two must change together. readRecord and writeRecord keep
 * exactly one record per named store, at record id 1.
 */
package game.sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import app.skill.Card;

/**
 * A saved game in the record store: the map and the leader's tile, the money, the party (each
 * hero's id, stats, fighting or not, cards worn and stones socketed), the items and the switches.
 */
public final class SaveSlot {
    /**
     * The bytes that write produced, read only by load.
     */
    private byte[] data = null;

    public SaveSlot(byte[] data) {
        this.data = data;
    }

    public static byte[] write() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Needs GameState.map set and at least one party member; the leader's tile is px and
            // py shifted down by 4.
            out.writeShort(GameState.map.sceneId);
            out.writeShort(GameState.party[0].getX());
            out.writeShort(GameState.party[0].getY());
            out.writeInt(GameState.gold);
            // The party size goes out as one byte, ahead of each hero's record.
            out.writeByte(GameState.party.length);
            for (int i = 0; i < GameState.party.length; i++) {
                Actor hero = GameState.party[i];
                out.writeShort(hero.id);
                // No stat count is written; load relies on createHero giving each hero a stats
                // array of the same length.
                for (int k = 0; k < hero.stats.length; k++) {
                    out.writeInt(hero.stats[k]);
                }
                out.writeBoolean(hero.inParty);
                for (int k = 0; k < hero.cards.length; k++) {
                    // An empty card slot is written as -1.
                    out.writeShort(hero.cards[k] == null ? -1 : hero.cards[k].itemId);
                }
                out.writeByte(hero.stones.size());
                for (int k = 0; k < hero.stones.size(); k++) {
                    out.writeShort(((Card) hero.stones.elementAt(k)).itemId);
                }
            }
            // The item count is written as a short, then an id and a count per slot.
            out.writeShort(GameState.itemCount);
            for (int i = 0; i < GameState.itemCount; i++) {
                out.writeShort(GameState.itemTable[i].itemId);
                out.writeInt(GameState.itemCounts[i]);
            }
            // All 256 switch bytes follow with no length; load fills the same-sized array with
            // readFully.
            out.write(GameState.switches);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    /**
     * Puts the saved game in GameState; the next LevelLoadScreen enters its map.
     */
    public void load() {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // The saved tile becomes the spawn point of the next map entered.
            GameState.mapId = in.readShort();
            GameState.spawnX = in.readShort();
            GameState.spawnY = in.readShort();
            GameState.gold = in.readInt();
            Actor[] party = new Actor[in.readByte()];
            for (int i = 0; i < party.length; i++) {
                // A fresh hero from /heroes.txt, whose stats, cards and stones are then replaced
                // by the saved ones.
                party[i] = GameState.createHero(in.readShort());
                for (int k = 0; k < party[i].stats.length; k++) {
                    party[i].stats[k] = in.readInt();
                }
                party[i].inParty = in.readBoolean();
                for (int k = 0; k < party[i].cards.length; k++) {
                    party[i].cards[k] = (Card) GameState.findItem(in.readShort());
                }
                for (int k = in.readByte(); k > 0; k--) {
                    Card stone = (Card) GameState.findItem(in.readShort());
                    // Each stone also adds the item named by its consumableId to the hero's
                    // consumables.
                    party[i].stones.addElement(stone);
                    party[i].consumables.addElement(GameState.findItem(stone.consumableId));
                }
            }
            GameState.party = party;
            GameState.heroId = party[0].id;
            // Empties the table so that addItem refills it from slot 0; ids saved more than once
            // merge into one stack.
            GameState.itemCount = 0;
            for (int i = in.readShort(); i > 0; i--) {
                GameState.addItem(in.readShort(), in.readInt());
            }
            in.readFully(GameState.switches);
            // Makes the next releaseAll clear savedStates, so no map keeps its old state.
            GameState.loaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first record of the named record store, null when there is none.
     */
    static byte[] readRecord(String name) {
        try {
            // With false, a missing store throws, and the catch returns null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(String name, byte[] record) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // In a new store addRecord gives id 1; otherwise record 1 is overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
