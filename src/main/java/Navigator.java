/*
 * Connects the card game to a Bluetooth link, either as host, where a server link broadcasts to
 * its clients, or as client, connected to one service record found by discovery. Outgoing messages
 * start with a type byte followed by fields written with DataOutputStream; sendCommand and
 * sendTwoBytes build them and sendBytes routes them to the server broadcast or the client link.
 * Incoming arrays are queued by receivePacket and drained one per call by processIncoming, which
 * dispatches on the first byte and writes the decoded fields straight into static CardGame and
 * CardGameScreen state. Each writer has a reader (writeSlots/readSlots,
 * writeSlotStates/readSlotStates, writeSlotValues/readSlotValues, writeSettings/readSettings), and
 * each pair must keep the same field order and widths or every later field in the packet is
 * misread. Most methods catch and discard exceptions, so failure shows only as a false return or
 * as nothing happening.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class Navigator
{
    /**
     * Replaced by startListening and startHosting and cleared by disconnect; refreshDeviceNames
     * reads its services list and connectToRecord asks it for client links.
     */
    public  DeviceDiscoverer       connector = null;
    /**
     * Set only by connectToRecord; in client role, isConnected and sendBytes go through it.
     */
    public  BluetoothClient        clientLink = null;
    /**
     * Whether this is null is the only thing isServerMode tests, so assigning it switches every
     * routing decision to host behaviour until disconnect clears it.
     */
    public  BluetoothServer        serverLink = null;
    /**
     * Filled by refreshDeviceNames in the same order as foundRecords, so deviceNames[i] names the
     * host of foundRecords.elementAt(i).
     */
    public  String[]               deviceNames = null;
    /**
     * Holds ServiceRecord objects; the index given to connectToRecord points into it.
     * refreshDeviceNames replaces it with the discoverer's own services vector.
     */
    public  Vector                 foundRecords;
    /**
     * FIFO of raw received byte arrays: receivePacket appends at the end, pollPacket removes from
     * the front, so packets are handled in arrival order.
     */
    public  Vector                 pendingPackets;

    /**
     * Both vectors start empty rather than null, so pollPacket returns null and connectToRecord
     * fails cleanly before any discovery has run.
     */
    public Navigator()
    {
        connector = null;
        serverLink = null;
        clientLink = null;
        foundRecords = new Vector();
        pendingPackets = new Vector();
    }

    /**
     * Client-side entry point: builds a fresh discoverer and starts discovery, passing this
     * Navigator. Returns true if neither step throws; on any exception returns false, and
     * connector may already point at the new discoverer.
     */
    public final boolean startListening()
    {
        try 
        {
            // The identical literal and flag are passed in startHosting.
            connector = new DeviceDiscoverer("26725620e45611dc95ff0800200c9a66", false);
            // set up the discovery listener
            connector.startDiscovery(this);
            return true;
        } 
        catch (Exception e) 
        {
        }
        return false;
    }
    
    /**
     * Selects foundRecords[recordIndex], drops any earlier client link, then creates, wires and
     * connects a new one. True only if the link reports connected right after connect(). An index
     * out of range, a null connector, or a failing connect all end in false through the catch.
     */
    public final boolean connectToRecord(int recordIndex)
    {
        try
        {
            ServiceRecord serviceRecord = null;
            serviceRecord = (ServiceRecord) foundRecords.elementAt(recordIndex);
            // An old link is disconnected only if it still reports connected; either way the
            // reference is dropped so that exactly one client link is kept.
            if (null != clientLink)
            {
                if (clientLink.isConnected())
                {
                    // disconnect in case still connected 
                    clientLink.disconnect();
                }            
                clientLink = null;
            }

            // If createClient throws, clientLink is already null from the step above, so
            // isConnected and sendBytes treat the client as unconnected.
            clientLink = connector.createClient(serviceRecord);

            // incoming messages are handed to this object
            clientLink.handler = this;                        
            clientLink.connect();                
            if (clientLink.isConnected())
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }        
        return false;
    }
    
    /**
     * Host-side entry point: a fresh discoverer creates the server link, which gets this Navigator
     * as handler, a service name, a client limit, and is then started. Returns true unless a step
     * throws; from then on isServerMode is true, even if start failed after serverLink was
     * assigned.
     */
    public final boolean startHosting()
    {
        try 
        {
            connector = new DeviceDiscoverer("26725620e45611dc95ff0800200c9a66", false);                    
            serverLink = connector.createServer();
            serverLink.handler = this;
            // The name is a menu label followed by the local player's name in parentheses; a label
            // "X" and a player name "Y" give "X(Y)". The label is found in two steps:
            // menuValues[1] picks an entry of optionKeys, which picks an entry of labels.
            serverLink.serviceName = new StringBuffer().append(BaseCanvas.labels[CardGameScreen.optionKeys[CardGameScreen.menuValues[1]]]).append("(").append(BaseCanvas.game.getNameFor(BaseCanvas.game.playerId)).append(")").toString();
            // Seven clients plus the host make eight seats, the size readSlots uses when it
            // creates CardGame.pieces.
            serverLink.maxClients = 7;
            serverLink.start();
            return true;
        } 
        catch (Exception e) 
        {
        }
        return false;
    }

    /**
     * Adds one menu entry per non-null record, but only while dotCount is not -2 and a menu is
     * open; otherwise the record is ignored here. Each entry takes the current listIndex, which is
     * then incremented, so entries are numbered in arrival order. Exceptions are swallowed, so a
     * failing record adds nothing.
     */
    public final void serviceFound(String hostDeviceFriendlyName, ServiceRecord record)
    {
        try
        {     
            if (record != null)
            {
                // refreshDeviceNames sets dotCount to -1, which does not block additions; only -2
                // does.
                if (CardGameScreen.dotCount != -2)
                {
                    if (null != CardGameScreen.activeMenu)
                    {
                        // prefer the advertised service name over the device name
                        DataElement element = record.getAttributeValue(0x100);
                        String name = hostDeviceFriendlyName;
                        // A missing attribute, or one that is not a string, keeps the remote
                        // device's friendly name.
                        if ((element != null) && (element.getDataType() == DataElement.STRING)) 
                        {
                            name = (String) element.getValue();
                        } 
                        Command cmd = new Command(8, -1, Menu.wrapText(name, -1, 0));
                        cmd.index = CardGameScreen.listIndex;
                        CardGameScreen.activeMenu.add(cmd, 126);
                        CardGameScreen.activeMenu.refresh();
                        CardGameScreen.listIndex++;             
                    }
                }
            }            
        }
        catch (Exception e) 
        {
        }
    }

    /**
     * Marks the list with dotCount = -1, adopts the discoverer's services vector by reference (no
     * copy is made), and builds deviceNames in the same order. If connector is null, or a name
     * lookup throws partway, the catch leaves dotCount at -1 and any remaining deviceNames entries
     * null.
     */
    public final void refreshDeviceNames()
    {
        try 
        {
            CardGameScreen.dotCount = -1;
            foundRecords   = connector.services;
            deviceNames    = new String[foundRecords.size()];
            ServiceRecord rec;
            for (int i = 0; i < foundRecords.size(); i++) 
            {
                rec = (ServiceRecord) foundRecords.elementAt(i);
                RemoteDevice dev = rec.getHostDevice();
                // With false, JSR-82 may return a cached name instead of asking the remote device
                // again.
                deviceNames[i] = dev.getFriendlyName(false);
            }
        } 
        catch (Exception e) 
        {
        }
    }

    /**
     * Called with each received array; src is not used, so packets from every client share one
     * queue. Null arrays are dropped, so the queue only ever holds real packets.
     */
    public final void receivePacket(PacketConnection src, byte[] data)
    {
        try
        {
           if (null != data)
           {
               pendingPackets.addElement(data);
           }            
        }
        catch (Exception e) 
        {
        }
    }

    /**
     * Host: connected when at least one client is attached. Client: the link's own state, or false
     * when there is no link. Any exception also gives false.
     */
    public final boolean isConnected()
    {
        try
        {
            if (isServerMode())
            {
                if (0 < serverLink.getClientCount())
                {
                    return true;
                }
                return false;
            }
            if (null == clientLink)
            {
                return false;   
            }
            return clientLink.isConnected();
        }
        catch (Exception e) 
        {
        }
        return false;
    }

    /**
     * Defaults to true. It returns false only when the game reports Bluetooth support and the
     * "bluetooth.master.switch" property is exactly "false". If the property is absent,
     * getProperty returns null, the equals call throws, and the catch returns true.
     */
    public static final boolean isBluetoothEnabled()
    {
        try
        {
            if (BaseCanvas.game.hasBluetooth)
            {
                if (LocalDevice.getProperty("bluetooth.master.switch").equals("false"))
                {
                    return false;
                }
            }
            return true;
        }
        catch (Exception e)
        {
        }
        return true;
    }

    /**
     * The role follows from serverLink alone: a non-null serverLink means host; anything else,
     * including no link at all, counts as client.
     */
    public final boolean isServerMode()
    {
        if (null != serverLink)
        {
            return true;
        }
        return false;
    }    
    
    /**
     * Sends only while isConnected holds. A host broadcasts to all its clients and a client sends
     * to its server; when not connected the bytes are dropped without notice, and so are send
     * errors.
     */
    public final void sendBytes(byte[] bytes)
    {
        try
        {
            if (isConnected())
            {
                if (isServerMode())
                {
                    serverLink.broadcast(bytes);
                }
                else
                {
                    if (null != clientLink)
                    {
                        clientLink.send(bytes);
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Returns the oldest queued packet and removes it from the queue, or null when the queue is
     * empty. Unlike the other methods it has no try block.
     */
    public final byte[] pollPacket()
    {
        if (null != pendingPackets)
        {
            if (pendingPackets.size() > 0)
            {
                byte[] pendingBytes;
                pendingBytes = (byte[]) pendingPackets.elementAt(0);
                if (null != pendingBytes)
                {
                    pendingPackets.removeElementAt(0);
                }                
                return pendingBytes;
            }
        }
        return null;
    }
    
    /**
     * Host: stops the server, waits 300 ms, then clears serverLink, which ends server mode.
     * Client: disconnects only a link that still reports connected; a dead link stays referenced
     * until connectToRecord replaces it. Then any running inquiry is stopped and connector is
     * cleared. An exception, such as an interrupted sleep, skips every step after it.
     */
    public final void disconnect()
    {
        try
        {
            if (isServerMode())
            {
                serverLink.stop();
                // serverLink is cleared only after the pause, so isServerMode still reports true
                // while the thread sleeps.
                Thread.sleep(300);
                serverLink = null;
            }
            else
            {
                if (null != clientLink)
                {
                    if (clientLink.isConnected())
                    {
                        clientLink.disconnect();
                        Thread.sleep(100);
                        clientLink = null;
                    }
                } 
            }
            
            if (null != connector)
            {
                if (connector.inquiring)
                {
                   connector.stopDiscovery();
                   Thread.sleep(100);
                }                
            }
            connector = null;
        }
        catch (Exception e) 
        {
        }
    }

    /**
     * Builds an exactly two-byte packet, the type followed by one argument, and sends it through
     * sendBytes. processIncoming uses it for type 11 with a seat index, which sendCommand cannot
     * carry. Closing a ByteArrayOutputStream has no effect, so the finally block only releases
     * references.
     */
    public final void sendTwoBytes(byte command, byte argument)
    {
        ByteArrayOutputStream buffer = null;
        DataOutputStream dataBuffer = null;
        try
        {
            buffer = new ByteArrayOutputStream();
            dataBuffer = new DataOutputStream(buffer);
            dataBuffer.writeByte(command);            
            dataBuffer.writeByte(argument);
            dataBuffer.flush();            
            sendBytes(buffer.toByteArray());
        }
        catch(Exception ex)
        {
        }
        finally
        {
            try
            {
                if (null != buffer)
                {
                    buffer.close();
                }
                if (null != dataBuffer)
                {
                    dataBuffer.close();
                }
            }
            catch(Exception ex)
            {                
            }
        }
    }

    /**
     * Writes the type byte, then a payload chosen by type, then sends. Each case must match what
     * processIncoming reads for that type. Types without a case (for example 2 and 16) produce a
     * one-byte packet, which matches readers that read nothing more. Any exception while writing
     * skips the send, so a partly built packet is never sent.
     */
    public final void sendCommand(byte command)
    {
        ByteArrayOutputStream buffer = null;
        DataOutputStream dataBuffer = null;
        try
        {
            buffer = new ByteArrayOutputStream();
            dataBuffer = new DataOutputStream(buffer);
            // first byte is the packet type
            dataBuffer.writeByte(command);            

        switch (command)
        {
            case 0:
            {
                // writeUTF writes a two-byte length and then modified UTF-8; case 0 of
                // processIncoming reads it back with readUTF.
                dataBuffer.writeUTF(BaseCanvas.game.getNameFor(BaseCanvas.game.playerId));
            }
            break;
        
            case 3:
                    // -1 tells the reader not to touch its hand; otherwise the length comes first
                    // and then one byte per card, so a hand of three cards takes four bytes. Each
                    // card value is truncated to one signed byte.
                    if (CardGame.cardHand == null)
                    {
                        dataBuffer.writeByte(-1);
                    }
                    else
                    {
                        dataBuffer.writeByte(CardGame.cardHand.length);
                        for (int i = 0; i < CardGame.cardHand.length; i++)
                        {
                            dataBuffer.writeByte(CardGame.cardHand[i]);
                        }
                    }
                    dataBuffer.writeByte(CardGame.totalCount);
                    // After the hand come totalCount and the 13 settings bytes, in the order
                    // processIncoming case 3 reads them.
                    writeSettings(dataBuffer);
            break;

            case 4:
            case 6:
            // All three types carry the same dashboard fields (bytes, three shorts, two bytes)
            // followed by slot states. The receiver tells them apart only by the type byte: 4 just
            // updates, 6 and 12 also switch screens.
            case 12:
            {
                //dashboard
                CardGameScreen.dotCount = 0;
                dataBuffer.writeByte(CardGame.activeIndex);
                dataBuffer.writeByte(CardGame.phase);
                dataBuffer.writeByte(CardGame.turnCount);
                dataBuffer.writeShort(CardGame.animFrame);
                dataBuffer.writeShort(CardGame.pendingBonus);
                dataBuffer.writeShort(CardGameScreen.betAmount);
                dataBuffer.writeByte(CardGame.roundValue);
                dataBuffer.writeByte(CardGame.handSize);
                writeSlotStates(dataBuffer);
            }
                break;

            case 5:
                    // Sends the local player's move: table fields, then seatIndex, state, chips,
                    // lastBet, moveCount and bettedThisRound, in the order processIncoming case 5
                    // reads them. A null player throws, so nothing is sent.
                    dataBuffer.writeByte(CardGame.handSize);
                    dataBuffer.writeByte(CardGame.phase);
                    dataBuffer.writeByte(CardGame.roundMode);

                    //misc
                    dataBuffer.writeShort(CardGame.pendingBonus);
                    dataBuffer.writeShort(CardGame.animFrame);
                    dataBuffer.writeByte(CardGame.speedLevel);
                    dataBuffer.writeShort(CardGameScreen.betAmount);
                    dataBuffer.writeByte(CardGame.roundValue);

                    // stats of the local player
                    dataBuffer.writeByte(CardGame.player.seatIndex);
                    dataBuffer.writeByte(CardGame.player.state);
                    dataBuffer.writeShort(CardGame.player.chips);
                    dataBuffer.writeShort(CardGame.player.lastBet);
                    dataBuffer.writeShort(CardGame.player.moveCount);
                    dataBuffer.writeShort(CardGame.player.bettedThisRound);

                    // The local turn timer is reset once the move has been written.
                    CardGame.player.timer = 0;
            break;

            case 7:
            case 13:
                // Settings first, then slot states; cases 7 and 13 of processIncoming read them in
                // that order.
                writeSettings(dataBuffer);
                writeSlotStates(dataBuffer);
            break;
        
            case 8:
            {
                // A seat index of 0 makes receivers show a message screen, a positive index
                // removes that seat, and -1 is ignored by the reader.
                if (CardGame.player != null)
                {
                    dataBuffer.writeByte(CardGame.player.seatIndex);
                }
                else
                {
                    dataBuffer.writeByte(-1);
                }
            }
            break;
        
            // The reader always allocates 8 by 8 suit bytes and 8 round scores, so these arrays
            // must have those sizes for the following fields to line up.
            case 9:
            {
                //options and stats
                dataBuffer.writeInt(CardGame.bestScore);
                dataBuffer.writeInt(CardGame.bestOther);
                dataBuffer.writeBoolean(CardGameScreen.debugMode);
                for (int i = 0; i < CardGame.cardSuits.length; i++)
                {
                    for (int j = 0; j < CardGame.cardSuits[i].length; j++)
                    {
                        dataBuffer.writeByte(CardGame.cardSuits[i][j]);
                    }
                }
                for (int i = 0; i < CardGame.roundScores.length; i++)
                {
                    dataBuffer.writeShort(CardGame.roundScores[i]);
                }
            }
            break;

            case 10:
            // One entry per slot: the index and a four-byte score, or -1. The receiver reads one
            // marker for each entry of its own pieces array, so both arrays need the same length.
            for (int i = 0; i < CardGame.pieces.length; i++)
            {
                if (CardGame.pieces[i] != null)
                {
                    dataBuffer.writeByte(i);
                    dataBuffer.writeInt(CardGame.pieces[i].score);
                }
                else
                {
                    dataBuffer.writeByte(-1);
                }
            }
            break;
            
            case 14:
                // Settings alone are 13 bytes: types 1, 2, 3 and 4 bytes... each field in the
                // order writeSettings lists.
                writeSettings(dataBuffer);
                break;

            case 15:
            {
                writeSlotValues(dataBuffer);                
            }
            break;

            default:
                break;
        }
        dataBuffer.flush();
        sendBytes(buffer.toByteArray());
        }
        catch(Exception ex)
        {
        }
        finally
        {
            try
            {
                if (null != buffer)
                {
                    buffer.close();
                }
                if (null != dataBuffer)
                {
                    dataBuffer.close();
                }
            }
            catch(Exception ex)
            {                
            }
        }
    }

    /**
     * Writes one entry per slot of CardGame.pieces: the index, sprite index (short), seat index,
     * chips (short), card count (one byte) and label (UTF), or -1 for an empty slot. Only the
     * number of cards is sent, not their values; those follow through writeSlotValues. readSlots
     * reads the entries in this same order.
     */
    public final void writeSlots(DataOutputStream stream)
    throws IOException
    {
        if (CardGame.pieces == null)
        {
            return;
        }
        for (int i = 0; i < CardGame.pieces.length; i++)
        {
            if (CardGame.pieces[i] != null)
            {
                stream.writeByte(i);
                stream.writeShort(CardGame.pieces[i].spriteIndex);
                stream.writeByte(CardGame.pieces[i].seatIndex);
                stream.writeShort(CardGame.pieces[i].chips);
                stream.writeByte(CardGame.pieces[i].cards.length);
                stream.writeUTF(CardGame.pieces[i].label);
            }
            else
            {
                stream.writeByte(-1);
            }
        }
    }

    /**
     * Merges a writeSlots stream into local state, creating both 8-entry arrays on first use. New
     * slots become seats built from the stream; slots already present keep their local state, and
     * the rest of their entry is read and thrown away. It then prepares the shared card and floor
     * sprites and rebuilds the board mapping from slotOrder.
     */
    public final void readSlots(DataInputStream stream) throws IOException
    {
        if (CardGame.pieces == null)
        {
            CardGame.pieces = new PlayerSeat[8];
        }
        if (CardGame.boardSlots == null)
        {
            CardGame.boardSlots = new PlayerSeat[8];
        }
        for (int i = 0; i < CardGame.pieces.length; i++)
        {
            // One marker is read per local slot, so the sender must write as many entries as
            // pieces.length here.
            byte slotIndex = stream.readByte();
            // The marker is both the presence flag and the array position; a marker outside the
            // local array throws and aborts the rest of the packet.
            if (slotIndex >= 0)
            {
                short spriteIndex = stream.readShort();
                byte seatIndex = stream.readByte();
                //piece not present
                if (CardGame.pieces[slotIndex] == null)
                {
                    PlayerSeat seat = new PlayerSeat(spriteIndex, 0, seatIndex, CardGame.level);
                    seat.chips = stream.readShort();
                    // A new int[n] holds n zero cards; the real values arrive later through
                    // readSlotValues.
                    seat.cards = new int[stream.readByte()];
                    
                    if (CardGame.gameMode == 3)
                    {
                        seat.cardShown = new boolean[1];
                        seat.cardShown[0] = true;
                    }
                    
                    // Sprite, seat, chips, count and label are read in exactly the order
                    // writeSlots wrote them.
                    seat.label = stream.readUTF();
                    
                    Sprite.loadSprite(seat.spriteIndex);
                    
                    CardGame.pieces[slotIndex] = seat;
                    CardGame.pieces[slotIndex].setFrame(0);
                    CardGame.pieces[slotIndex].update();
                    CardGame.pieces[slotIndex].dirty = true;
                }
                //piece is already present
                else
                {
                    // These discard chips, card count and label, the fields left after the sprite
                    // and seat already read above, so the next marker is read at the right
                    // position.
                    stream.readShort();
                    stream.readByte();
                    stream.readUTF();
                }
            }
        }
        
        // The card sprite is built once, from the sprite at startBet, and only in mode 4; in any
        // other mode that sprite is unloaded.
        if (CardGame.gameMode == 4)
        {
            if (CardGameScreen.cardSprite == null)
            {
                CardGameScreen.cardSprite = new Sprite(Sprite.sprites[CardGameScreen.startBet]);
                Sprite.loadSprite(CardGameScreen.startBet);
                CardGameScreen.cardSprite.update();
                CardGameScreen.cardSprite.dirty = true;
            }
        }
        else
        {
            Sprite.unloadSprite(CardGameScreen.startBet);
        }
        
        if (CardGameScreen.floorSprite == null)
        {
            CardGameScreen.floorSprite = new Sprite(Sprite.sprites[CardGameScreen.startGold]);
            Sprite.loadSprite(CardGameScreen.startGold);
            CardGameScreen.floorSprite.update();
            CardGameScreen.floorSprite.dirty = true;
            CardGameScreen.floorSprite.setFrame(0);
        }
                
        Sprite.refreshSprites();
        
        // slotImages is always rebuilt from scratch, while boardSlots is only overwritten where a
        // match is found below.
        CardGame.slotImages = new Sprite[8];
        // Board position i gets the seat whose seatIndex equals slotOrder[i]; if slotOrder[0] were
        // 3, boardSlots[0] would be the piece with seatIndex 3, drawn with frame 1.
        for (int i = 0; i < CardGameScreen.slotOrder.length; i++)
        {
            for (int j = 0; j < CardGame.pieces.length; j++)
            {
                if ((CardGame.pieces[j] != null) && (CardGame.pieces[j].seatIndex == CardGameScreen.slotOrder[i]))
                {                 
                    CardGame.boardSlots[i] = CardGame.pieces[j];
                    CardGame.slotImages[i] = new Sprite(Sprite.sprites[CardGame.boardSlots[i].spriteIndex]);
                    CardGame.slotImages[i].update();
                    CardGame.slotImages[i].dirty = true;
                    CardGame.slotImages[i].setFrame(1);
                }
            }
        }
    }

    /**
     * Per slot, an occupied entry is 11 bytes (index 1, chips 2, state 1, moveCount 2,
     * bettedThisRound 2, lastBet 2, showBubble 1) and an empty one is the single byte -1. Eight
     * slots with three occupied give 3×11 + 5 = 38 bytes.
     */
    public final void writeSlotStates(DataOutputStream stream)
    throws IOException
    {
        if (CardGame.pieces == null)
        {
            return;
        }
        for (int i = 0; i < CardGame.pieces.length; i++)
        {
            if (CardGame.pieces[i] != null)
            {
                stream.writeByte(i);
                stream.writeShort(CardGame.pieces[i].chips);
                stream.writeByte(CardGame.pieces[i].state);
                stream.writeShort(CardGame.pieces[i].moveCount);
                stream.writeShort(CardGame.pieces[i].bettedThisRound);
                stream.writeShort(CardGame.pieces[i].lastBet);
                stream.writeBoolean(CardGame.pieces[i].showBubble);
            }
            else
            {
                stream.writeByte(-1);
            }
        }
    }

    /**
     * Applies a writeSlotStates stream to the local seats and derives faceState from the new
     * state. If pieces is null it reads nothing at all, leaving those bytes unread.
     */
    public final void readSlotStates(DataInputStream stream)
    throws IOException
    {
        if (CardGame.pieces == null)
        {
            return;
        }
        for (int i = 0; i < CardGame.pieces.length; i++)
        {
            byte slotIndex = stream.readByte();
            if ((slotIndex >= 0) && (CardGame.pieces[slotIndex] != null))
            {
                CardGame.pieces[slotIndex].chips = stream.readShort();
                CardGame.pieces[slotIndex].state = stream.readByte();
                CardGame.pieces[slotIndex].moveCount = stream.readShort();
                CardGame.pieces[slotIndex].bettedThisRound = stream.readShort();
                CardGame.pieces[slotIndex].lastBet = stream.readShort();
                CardGame.pieces[slotIndex].showBubble = stream.readBoolean();

                // faceState is 1 when state is 0 and 0 for any other state; processIncoming case 5
                // uses the same rule.
                if (CardGame.pieces[slotIndex].state == 0)
                {
                    CardGame.pieces[slotIndex].faceState = 1;
                }
                else
                {
                    CardGame.pieces[slotIndex].faceState = 0;
                }
            }
            //seat missing here: its fields are still read
            else if (slotIndex >= 0)
            {
                // The widths here must match writeSlotStates exactly (short, byte, three shorts,
                // boolean), or every later marker is read out of position.
                stream.readShort();
                stream.readByte();
                stream.readShort();
                stream.readShort();
                stream.readShort();
                stream.readBoolean();
            }
        }
    }

    /**
     * Reads, for each marker, a count byte and then that many card bytes. In mode 4 the count also
     * becomes lastAction and the cards array is reallocated to that size. In other modes the
     * existing array is filled in place, so the count must not exceed its length or the exception
     * aborts the rest of the packet.
     */
    public final void readSlotValues(DataInputStream stream)
    throws IOException
    {
        if (CardGame.pieces == null)
        {
            return;
        }
        for (int i = 0; i < CardGame.pieces.length; i++)
        {
            byte slotIndex = stream.readByte();
            if ((slotIndex >= 0) && (CardGame.pieces[slotIndex] != null))
            {
                byte amount = stream.readByte();
                if (CardGame.gameMode == 4)
                {
                    CardGame.pieces[slotIndex].lastAction = amount;
                    CardGame.pieces[slotIndex].cards = new int[amount];
                }
                int j = 0;
                while (j < amount)
                {
                    CardGame.pieces[slotIndex].cards[j] = stream.readByte();
                    j++;
                }
            }
            //seat missing here: its values are still read
            else if (slotIndex >= 0)
            {
                // A seat unknown here still has its count byte read and that many card bytes
                // skipped, so the stream stays aligned.
                stream.skipBytes(stream.readByte());
            }
        }
    }

    /**
     * Writes, for each slot, its index, a count and that many card bytes, or -1. The count is
     * normally the full hand; in mode 4 it is lastAction, so with five cards and lastAction 2 it
     * writes 2, then cards[0] and cards[1]. lastAction must not exceed the number of cards.
     */
    public final void writeSlotValues(DataOutputStream stream)
    throws IOException
    {
        if (CardGame.pieces == null)
        {
            return;
        }
        for (int i = 0;i < CardGame.pieces.length; i++)
        {
            if (CardGame.pieces[i] != null)
            {
                stream.writeByte(i);
                // The cast to byte means a hand longer than 127 cards would give a negative count
                // and the loop below would write no cards.
                byte amount = (byte) CardGame.pieces[i].cards.length;
                if (CardGame.gameMode == 4)
                {
                    amount = (byte) CardGame.pieces[i].lastAction;
                }
                stream.writeByte(amount);
                int j = 0;
                while (j < amount)
                {
                    stream.writeByte(CardGame.pieces[i].cards[j]);
                j++;
                }
            }
            else
            {
                stream.writeByte(-1);
            }
        }
    }

    /**
     * Writes a fixed 13-byte block: eight single-byte fields, pendingBonus and animFrame as
     * shorts, and speedLevel as the last byte. Byte fields keep only their low eight bits, and the
     * reader sign-extends them, so 200 arrives as -56.
     */
    public final void writeSettings(DataOutputStream stream) 
    throws IOException 
    {
        //dashboard
        stream.writeByte(CardGame.turnCount);
        stream.writeShort(CardGame.pendingBonus);
        stream.writeByte(CardGame.activeIndex);

        stream.writeByte(CardGame.anchorIndex);
        stream.writeByte(CardGame.nextNextIndex);
        stream.writeByte(CardGame.nextIndex);

        stream.writeByte(CardGame.phase);

        stream.writeByte(CardGame.handSize);

        stream.writeByte(CardGame.roundMode);

        //misc

        stream.writeShort(CardGame.animFrame);        
        stream.writeByte(CardGame.speedLevel);
    }
    
    /**
     * Mirror of writeSettings: the same 13 bytes in the same order go into the static fields,
     * without range checks.
     */
    public final void readSettings(DataInputStream stream)
    throws IOException
    {
        //dashboard 
        CardGame.turnCount = stream.readByte();
        CardGame.pendingBonus = stream.readShort();
        CardGame.activeIndex = stream.readByte();

        CardGame.anchorIndex = stream.readByte();
        CardGame.nextNextIndex = stream.readByte();
        CardGame.nextIndex = stream.readByte();

        CardGame.phase = stream.readByte();

        CardGame.handSize = stream.readByte();

        CardGame.roundMode = stream.readByte();

        //misc

        CardGame.animFrame = stream.readShort();
        CardGame.speedLevel = stream.readByte();       
    }

    /**
     * Handles at most one queued packet per call, and only while connected; while disconnected the
     * queue is left untouched. The first byte selects the message type. An exception inside a case
     * ends that packet only, since the packet has already been removed from the queue. Host-only
     * types (0, 5, 8) answer with sendBytes, sendCommand or sendTwoBytes.
     */
    public final void processIncoming()
    {
        try
        {
            byte[] nextBytes;
            if ((isConnected()))
            {
                nextBytes = pollPacket();
                if (null != nextBytes)
                {
                    ByteArrayInputStream buffer = null;
                    DataInputStream dataBuffer = null;
                    ByteArrayOutputStream retOut = null;
                    DataOutputStream retOutput = null;

                    buffer = new ByteArrayInputStream(nextBytes);
                    dataBuffer = new DataInputStream(buffer);
                    
                    // An empty packet makes this readByte throw; the outer catch discards it.
                    byte messageType = dataBuffer.readByte();
                    try
                    {
                        switch (messageType)
                        {
                            // a player asks to join the hosted table
                            case 0:
                                {
                                    PlayerSeat playerSeat = null;
                                    String playerLabel = dataBuffer.readUTF();
                                    
                                    int[] slotChoices = new int[7];
                                    slotChoices[0] = 0;
                                    slotChoices[1] = 1;
                                    slotChoices[2] = 2;
                                    slotChoices[3] = 3;
                                    slotChoices[4] = 4;
                                    slotChoices[5] = 5;
                                    slotChoices[6] = 6;

                                    // Only slots 2 and 5 are offered to joiners, in that order; if
                                    // both are taken, openIndex stays 0 and the join is refused
                                    // below.
                                    int openIndex = 0;
                                    if (CardGame.pieces[2] == null)
                                    {
                                        openIndex = 2;                                         
                                    }
                                    else if (CardGame.pieces[5] == null)
                                    {
                                        openIndex = 5;
                                    }

                                    if (openIndex > 0)
                                    {
                                        // The new seat's own seatIndex, not openIndex, decides
                                        // where it is stored in pieces.
                                        playerSeat = CardGame.createSeat(slotChoices, openIndex - 1, 8);
                                        playerSeat.label = playerLabel;
                                        playerSeat.state = 11;
                                        Sprite.loadSprite(playerSeat.spriteIndex);
                                        Sprite.refreshSprites();
                                        CardGame.pieces[playerSeat.seatIndex] = playerSeat;
                                        CardGame.pieces[playerSeat.seatIndex].update();
                                        CardGame.pieces[playerSeat.seatIndex].dirty = true;
                                        // The new seat starts in state 11, and phase is advanced
                                        // by one for each accepted join.
                                        CardGame.phase++;
                                        
                                        // Same board rebuild as at the end of readSlots, so the
                                        // host's board shows the new seat at once.
                                        for (int i = 0; i < CardGameScreen.slotOrder.length; i++)
                                        {
                                            for (int j = 0; j < CardGame.pieces.length; j++)
                                            {
                                                if ((CardGame.pieces[j] != null) && (CardGame.pieces[j].seatIndex == CardGameScreen.slotOrder[i]))
                                                {                 
                                                    CardGame.boardSlots[i] = CardGame.pieces[j];
                                                    CardGame.slotImages[i] = new Sprite(Sprite.sprites[CardGame.boardSlots[i].spriteIndex]);
                                                    CardGame.slotImages[i].update();
                                                    CardGame.slotImages[i].dirty = true;
                                                    CardGame.slotImages[i].setFrame(1);
                                                }
                                            }
                                        }
                                        
                                        if (CardGame.gameMode == 4)
                                        {
                                            // In mode 4, when roundIndex is above 1, a late joiner
                                            // gets totalCount divided by the number of seats not
                                            // in state 11, but at least one card: totalCount 10
                                            // with 3 such seats gives 3, and totalCount 2 with 3
                                            // seats gives 0, raised to 1.
                                            int playersLeft = 0;
                                            for (int i = 0; i < CardGame.pieces.length; i++)
                                            {
                                                if ((CardGame.pieces[i] != null) && (CardGame.pieces[i].state != 11))
                                                {
                                                    playersLeft++;
                                                }
                                            }

                                            if ((playersLeft > 0) && (CardGame.roundIndex > 1))
                                            {
                                                int dealCount = CardGame.totalCount / playersLeft;
                                                if (dealCount < 1)
                                                {
                                                    dealCount = 1;
                                                }
                                                CardGame.pieces[playerSeat.seatIndex].cards = new int[dealCount];
                                                CardGame.pieces[playerSeat.seatIndex].lastAction = dealCount;
                                            }
                                        }

                                        // send everyone the table with the new seat
                                        retOut = new ByteArrayOutputStream();
                                        retOutput = new DataOutputStream(retOut);
                                        // Type 1 reply: mode, tableId and level (shorts), the
                                        // joiner's seat index, then every slot. It is sent through
                                        // sendBytes, so every client receives it; clients that
                                        // already have a player only merge the new seat.
                                        retOutput.writeByte(1);
                                        retOutput.writeByte(CardGame.gameMode);
                                        retOutput.writeShort(CardGame.tableId);
                                        retOutput.writeShort(CardGame.level);
                                        retOutput.writeByte(playerSeat.seatIndex);
                                        writeSlots(retOutput);
                                        retOutput.flush();
                                        sendBytes(retOut.toByteArray());
                                        // Leaving here skips the refusal below, which is sent only
                                        // when no slot was free.
                                        break;
                                    }
                                    // table is full
                                    sendCommand((byte) 2);
                                }
                                break;

                            // table created or updated by the host
                            case 1:
                                {
                                    // Client side: reads the table header, then the slots. Only a
                                    // client without a player resets the overlay, adopts
                                    // pieces[localIndex] as its player, sets it to state 11 and
                                    // issues command 124; clients that already have a player only
                                    // merge the slots.
                                    CardGame.gameMode = dataBuffer.readByte();
                                    CardGame.tableId = dataBuffer.readShort();
                                    CardGame.level = dataBuffer.readShort();
                                    byte localIndex = dataBuffer.readByte();
                                    if (CardGame.player == null && BaseCanvas.overlay != null)
                                    {
                                        BaseCanvas.overlay.reset();
                                    }
                                    readSlots(dataBuffer);                                    
                                    if (CardGame.player == null)
                                    {
                                        CardGame.player = CardGame.pieces[localIndex];
                                        CardGame.player.state = 11;

                                        if (CardGame.gameMode == 3)
                                        {
                                            // In mode 3 readSlots marked the single card as shown;
                                            // the local player's own copy is switched back to
                                            // hidden.
                                            CardGame.player.cardShown[0] = false;
                                        }
                                        Command cmd = new Command(0, -1, -1);
                                        cmd.commandId = 124;
                                        BaseCanvas.game.handleCommand(cmd, null);
                                    }
                                }
                                break;

                            // join refused
                            case 2:
                                // A refusal only matters to a client still waiting for a seat; one
                                // that is already seated ignores it.
                                if (CardGame.player == null)
                                {
                                    CardGameScreen.pendingTextId = 166;
                                    BaseCanvas.game.openMenu(BaseCanvas.game.createScreen(48, BaseCanvas.game.activeScreen));
                                }
                                break;

                            case 3:
                                {
                                    CardGameScreen.debugMode = false;

                                    // The state is first set by mode; in mode 4 it is replaced by
                                    // 15 further below.
                                    CardGameScreen.state = (CardGame.gameMode == 4) ? 21 : 18;    

                                    byte length = dataBuffer.readByte();

                                    // -1 leaves the previous cardHand in place, mirroring the
                                    // sender's null case.
                                    if (length >= 0)
                                    {
                                        CardGame.cardHand = new int[length];
                                        for (int i = 0; i < CardGame.cardHand.length; i++)
                                        {
                                            CardGame.cardHand[i] = dataBuffer.readByte();
                                        }
                                    }
                                    
                                    CardGame.totalCount = dataBuffer.readByte();
                                    
                                    readSettings(dataBuffer);
                                    
                                    // In mode 4, anchorIndex is reset after readSettings has
                                    // written it, so the received value is overwritten. cardSprite
                                    // must already exist, as readSlots creates it in mode 4.
                                    if (CardGame.gameMode == 4)
                                    {
                                        CardGame.anchorIndex = -1;
                                        CardGameScreen.pendingAction = 0;
                                        CardGameScreen.cardSprite.setFrame(0);
                                        SoundPlayer.play(12);
                                        CardGameScreen.state = 15;
                                        break;
                                    }
                                    SoundPlayer.play(7);
                                }
                                break;

                            case 4:
                            case 6:
                            case 12:
                                {
                                    //dashboard
                                    CardGame.activeIndex = dataBuffer.readByte();
                                    CardGame.phase = dataBuffer.readByte();
                                    CardGame.turnCount = dataBuffer.readByte();
                                    CardGame.animFrame = dataBuffer.readShort();
                                    CardGame.pendingBonus = dataBuffer.readShort();
                                    CardGameScreen.betAmount = dataBuffer.readShort();
                                    CardGame.roundValue = dataBuffer.readByte();
                                    CardGame.handSize = dataBuffer.readByte();

                                    readSlotStates(dataBuffer);

                                    // Type 6: if the active seat is the local player, its timer is
                                    // set to 1400 and state to 0; any other client shows label 160
                                    // and state 19.
                                    if (messageType == 6)
                                    {
                                       if (CardGame.activeIndex == CardGame.player.seatIndex)
                                       {
                                          CardGame.player.timer = 1400;
                                          CardGameScreen.state = 0;
                                          break;
                                       }
                                       CardGameScreen.displayText = Menu.wrapText(BaseCanvas.labels[160], -1, 0);
                                       CardGameScreen.dotCount = 0;
                                       CardGameScreen.state = 19;
                                       break;
                                    }
                                    // Type 12 works the same way with state 11 and the card
                                    // animation, or label 160 and state 22 for the other clients.
                                    // Type 4 only applies the data.
                                    if (messageType == 12)
                                    {
                                       if (CardGame.activeIndex == CardGame.player.seatIndex)
                                       {
                                          CardGameScreen.cardSprite.animate();
                                          CardGame.player.timer = 1400;
                                          CardGameScreen.state = 11;
                                          break;
                                       }
                                       CardGameScreen.displayText = Menu.wrapText(BaseCanvas.labels[160], -1, 0);                                          
                                       CardGameScreen.state = 22;
                                    }
                                }
                                break;

                            // a player's move reaches the host
                            case 5:
                                {                                   
                                   // Host side: a client's move. The table fields are read first,
                                   // then the seat fields, in the order sendCommand case 5 wrote
                                   // them. If the seat is known, its state is applied and the
                                   // table is re-broadcast as types 14, 4 and 15, so every client
                                   // applies settings, then states, then card values.
                                   CardGameScreen.dotCount = 0;
                                   CardGame.handSize = dataBuffer.readByte();
                                   CardGame.phase = dataBuffer.readByte();
                                   CardGame.roundMode = dataBuffer.readByte();                                   

                                   //misc
                                   CardGame.pendingBonus = dataBuffer.readShort();
                                   CardGame.animFrame = dataBuffer.readShort();
                                   CardGame.speedLevel = dataBuffer.readByte();
                                   CardGameScreen.betAmount = dataBuffer.readShort();
                                   CardGame.roundValue = dataBuffer.readByte();

                                   byte seatIndex = dataBuffer.readByte();
                                   boolean folded = false;
                                   if (CardGame.pieces[seatIndex] != null)
                                   {
                                       CardGame.pieces[seatIndex].state = dataBuffer.readByte();
                                       CardGame.pieces[seatIndex].chips = dataBuffer.readShort();
                                       CardGame.pieces[seatIndex].lastBet = dataBuffer.readShort();
                                       CardGame.pieces[seatIndex].moveCount = dataBuffer.readShort();
                                       CardGame.pieces[seatIndex].bettedThisRound = dataBuffer.readShort();
                                       if (CardGame.pieces[seatIndex].state == 0)
                                       {
                                           CardGame.pieces[seatIndex].faceState = 1;
                                       }
                                       else
                                       {
                                           CardGame.pieces[seatIndex].faceState = 0;
                                       }
                                       if (CardGame.pieces[seatIndex].state == 0)
                                       {
                                           folded = true;
                                       }
                                       sendCommand((byte) 14);
                                       sendCommand((byte) 4);
                                       sendCommand((byte) 15);
                                   }
                                   // The next step depends on mode. In mode 4 a move that left
                                   // state 0 clears the seat's lastAction and finishes the round,
                                   // and any other move continues the round. In every other mode
                                   // play moves to the next turn.
                                   if (CardGame.gameMode == 4)
                                   {
                                       if (folded)
                                       {
                                           CardGame.pieces[seatIndex].lastAction = 0;
                                           CardGame.finishRound();
                                           break;
                                       }
                                       CardGame.continueRound();
                                       break;
                                   }
                                   CardGame.nextTurn();
                                }
                                break;

                            // end of round, evaluate all hands
                            case 7:
                                {
                                    // After the settings and states, each seat's stats are worked
                                    // out locally. Modes 1 and 2 use evaluateFive with the shared
                                    // hand, mode 0 uses bestHand, and mode 3 stores the first card
                                    // modulo 13 (card 27 gives 1) in a nine-entry array. Mode 4
                                    // computes nothing.
                                    readSettings(dataBuffer);
                                    readSlotStates(dataBuffer);                                                

                                    for (int i = 0; i < CardGame.pieces.length; i++)
                                    {
                                        if (CardGame.pieces[i] != null)
                                        {
                                            if ((CardGame.gameMode == 2) || (CardGame.gameMode == 1))
                                            {
                                                CardGame.pieces[i].stats = CardGame.evaluateFive(CardGame.pieces[i].cards, CardGame.cardHand, false);
                                            }
                                            else if (CardGame.gameMode == 3)
                                            {
                                                CardGame.pieces[i].stats = new int[9];
                                                CardGame.pieces[i].stats[0] = CardGame.pieces[i].cards[0] % 13;                                        
                                            }
                                            else if (CardGame.gameMode == 0)
                                            {
                                                CardGame.pieces[i].stats = CardGame.bestHand(CardGame.pieces[i].cards, CardGame.cardHand);
                                            }
                                        }
                                    }
                                    CardGameScreen.state = 6;
                                }
                                break;

                            // a player left
                            case 8:
                                {
                                    // Seat 0 shows message screen 167 and nothing else is done. A
                                    // positive seat is removed and the remaining seats are
                                    // counted; negative values are ignored.
                                    byte seatIndex = dataBuffer.readByte();
                                    if (seatIndex == 0)
                                    {
                                        CardGameScreen.pendingTextId = 167;
                                        BaseCanvas.game.openMenu(BaseCanvas.game.createScreen(48, null));
                                        break;
                                    }
                                    if (seatIndex > 0)
                                    {
                                        if (CardGame.pieces[seatIndex] != null)
                                        {
                                            Sprite.unloadSprite(CardGame.pieces[seatIndex].spriteIndex);
                                            for (int i = 0; i < CardGame.boardSlots.length; i++)
                                            {
                                                if (CardGame.boardSlots[i] == CardGame.pieces[seatIndex])
                                                {
                                                    CardGame.boardSlots[i] = null;
                                                    CardGame.slotImages[i] = null;
                                                }
                                            }
                                            //clear any stats
                                            CardGameScreen.playerStats[seatIndex] = 0;
                                            CardGame.pieces[seatIndex] = null;
                                            Sprite.refreshSprites();
                                        }
                                        
                                        int totalActiveCount = 0;
                                        for (int i = 0; i < CardGame.pieces.length; i++)
                                        {
                                            if (CardGame.pieces[i] != null)
                                            {
                                                totalActiveCount++;
                                            }
                                        }

                                        // With one seat or none left, the round is finished (mode
                                        // 4) or restarted with startRound(true), and no type 11 is
                                        // sent. Otherwise the other players are told which seat
                                        // was removed.
                                        if (totalActiveCount <= 1)
                                        {
                                            if (CardGame.gameMode == 4)
                                            {
                                                CardGame.finishRound();
                                                break;
                                            }
                                            CardGame.startRound(true);
                                            break;
                                        }
                                        // tell the remaining players
                                        sendTwoBytes((byte) 11, seatIndex);
                                    }
                                }
                                break;

                            case 9:
                                // The reader allocates exactly 8 by 8 suit bytes and 8 scores,
                                // whatever sizes were in use before, and fills them in sendCommand
                                // case 9 order.
                                CardGame.bestScore = dataBuffer.readInt();
                                CardGame.bestOther = dataBuffer.readInt();
                                CardGameScreen.debugMode = dataBuffer.readBoolean();
                                CardGame.cardSuits = new byte[8][8];
                                for (int i = 0; i < CardGame.cardSuits.length; i++)
                                {
                                    for (int j = 0; j < CardGame.cardSuits[i].length; j++)
                                    {
                                        CardGame.cardSuits[i][j] = dataBuffer.readByte();
                                    }
                                }
                                CardGame.roundScores = new int[8];
                                for (int i = 0; i < CardGame.roundScores.length; i++)
                                {
                                    CardGame.roundScores[i] = dataBuffer.readShort();
                                }
                                break;

                            case 10:
                            {
                                // Each non-negative marker is followed by a four-byte score; the
                                // local seat at that index must exist, or the exception stops the
                                // rest of the packet.
                                for (int i = 0; i < CardGame.pieces.length; i++)
                                {
                                   byte pieceIndex = dataBuffer.readByte();
                                   if (pieceIndex >= 0)
                                   {
                                      CardGame.pieces[pieceIndex].score = dataBuffer.readInt();
                                   }
                                }
                            }
                                break;

                            // a player was removed from the table
                            case 11:
                            {
                                // Only positive indexes of existing seats are handled, so seat 0
                                // is never removed here. If the removed seat is the local player,
                                // screen 125 opens, but the seat is still removed.
                                byte pieceIndex = dataBuffer.readByte();
                                if (pieceIndex > 0 && CardGame.pieces[pieceIndex] != null)
                                {
                                    if (CardGame.pieces[pieceIndex] == CardGame.player)
                                    {
                                        CardGameScreen.pendingTextId = 125;
                                        BaseCanvas.game.openMenu(BaseCanvas.game.createScreen(48, null));
                                    }
                                    Sprite.unloadSprite(CardGame.pieces[pieceIndex].spriteIndex);
                                    for (int i = 0; i < CardGame.boardSlots.length; i++)
                                    {
                                        if (CardGame.boardSlots[i] == CardGame.pieces[pieceIndex])
                                        {
                                            CardGame.boardSlots[i] = null;
                                            CardGame.slotImages[i] = null;
                                        }
                                    }
                                    //clear any stats
                                    CardGameScreen.playerStats[pieceIndex] = 0;
                                    CardGame.pieces[pieceIndex] = null;
                                    Sprite.refreshSprites();
                                }
                            }
                                break;

                            case 13:
                                {
                                    readSettings(dataBuffer);
                                    readSlotStates(dataBuffer);

                                    // mark the cards matching the round value
                                    for (int i = 0; i < CardGame.pieces.length; i++)
                                    {
                                        if (CardGame.pieces[i] != null)
                                        {
                                            CardGame.pieces[i].cardShown = new boolean[CardGame.pieces[i].cards.length];
                                            for (int j = 0; j < CardGame.pieces[i].cards.length; j++)
                                            {
                                                if (CardGame.roundValue == CardGame.pieces[i].cards[j])
                                                {
                                                    CardGame.pieces[i].cardShown[j] = true;
                                                }
                                            }
                                        }
                                    }
                                    CardGameScreen.state = 12;
                                }
                                break;

                            case 14:
                                // Type 14 carries only the 13 settings bytes.
                                readSettings(dataBuffer);
                                break;

                            case 15:
                                // Type 15 carries only slot card values; in mode 4 it also
                                // replaces each hand with a new one of the received size.
                                readSlotValues(dataBuffer);
                                break;

                            case 16:
                                // Type 16 has no payload; it only opens message screen 162.
                                CardGameScreen.pendingTextId = 162;
                                BaseCanvas.game.openMenu(BaseCanvas.game.createScreen(48, null));
                                break;

                            // Unknown types are ignored, and any bytes after the type stay unread.
                            default:
                                break;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    finally
                    {
                        try
                        {
                            if (null != buffer)
                            {
                                buffer.close();
                            }
                            if (null != dataBuffer)
                            {
                                dataBuffer.close();
                            }
                            if (null != retOut)
                            {
                                retOut.close();
                            }
                            if (null != retOutput)
                            {
                                retOutput.close();
                            }
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
        }
    }
}
