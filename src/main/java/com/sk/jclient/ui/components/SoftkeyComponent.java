/*
 * Binds a script handler either to a key or to a menu command on the main canvas. The name,
 * keycode and onclick properties feed an ActionCommand built in updateCommand. A softkey with a
 * concrete key code is fired from handleKey when that key is pressed, while one left at 9999 is
 * added to the canvas as a command of the chosen type. Nothing is built until setParent attaches
 * the softkey to a Page, and detaching removes its command.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.ActionCommand;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SoftkeyComponent extends Component{
    private int commandType;
    private int keyCode;
    private String keyName;
    private String clickScript;
    private ActionCommand command;

    public SoftkeyComponent() {
        this.name = "Command";
        this.commandType = Command.ITEM;
        // 9999 means no key binding: the command then goes on the canvas instead of being matched
        // in handleKey.
        this.keyCode = 9999;
        clickScript = "";
        this.command = null;
    }

    public final void invokeMethod(ActionRequest e) {
        throw new RuntimeException("Cannot execute a method on a softkey");
    }

    public final String getTypeName() {
        return "Softkey";
    }

    /**
     * Properties other than keycode and onclick read as null; the base class is not consulted.
     */
    public final JsValue getProperty(String p) {
        if("keycode".equals(p)){
            return new JsValue(keyName);
        }
        else if("onclick".equals(p)){
            return new JsValue(clickScript);
        }
        return null;
    }

    public final boolean setProperty(String p, JsValue value) {
        if("name".equals(p)){
            this.name = value.toString();
            updateCommand(false);
        }
        else if("keycode".equals(p)){
            // A numeric keycode is used directly with type ITEM, so "53" gives 53. A command-type
            // name such as "ok" sets that type and keeps 9999, so the command goes on the canvas.
            // The names up through rsoftkey map to key codes -1..-7, and any other name stays ITEM
            // with 9999.
            this.keyName = value.toString();
            int keyCode = 9999;
            try{
                commandType = Command.ITEM;
                keyCode = Integer.parseInt(keyName);
            }
            catch(NumberFormatException e){
                commandType = keyName.equals("exit") ? Command.EXIT :
                    keyName.equals("cancel") ? Command.CANCEL :
                    keyName.equals("help") ? Command.HELP :
                    keyName.equals("ok") ? Command.OK :
                    keyName.equals("screen") ? Command.SCREEN :
                    keyName.equals("back") ? Command.BACK :
                    keyName.equals("stop") ? Command.STOP : Command.ITEM;
                if(commandType != Command.ITEM){
                    keyCode = 9999;
                }
                else if(keyName.equals("up")){
                    keyCode = -1;
                }
                else if(keyName.equals("down")){
                    keyCode = -2;
                }
                else if(keyName.equals("left")){
                    keyCode = -3;
                }
                else if(keyName.equals("right")){
                    keyCode = -4;
                }
                else if(keyName.equals("fire")){
                    keyCode = -5;
                }
                else if(keyName.equals("lsoftkey")){
                    keyCode = -6;
                }
                else if(keyName.equals("rsoftkey")){
                    keyCode = -7;
                }
            }
            this.keyCode = keyCode;
            updateCommand(false);
        }
        else if("onclick".equals(p)){
            // Updates the existing command's source in place instead of rebuilding it.
            clickScript = value.toString();
            if(this.command != null){
                this.command.setSource(clickScript);
            }
        }
        else{
            return false;
        }
        return true;
    }

    protected final void paint(Graphics g, int absX, int absY) {
    }

    /**
     * Claims the key only on an exact match, so other keys pass on.
     */
    final boolean handleKey(int keyCode) {
        if(keyCode == this.keyCode){
            notifyEvent((byte) 118, command);
            return true;
        }
        return false;
    }

    /**
     * Only a Page may hold softkeys; any other parent throws after the base class has already
     * recorded it.
     */
    public final void setParent(ScrollContainer parent) {
        super.setParent(parent);
        if(parent == null){
            if(command != null){
                MainCanvas.getInstance().removeCommand(command);
                command = null;
            }
        }
        else if(parent instanceof Page){
            updateCommand(true);
        }
        else{
            throw new RuntimeException("Softkeys can only be added to the top-level Page");
        }
    }

    /**
     * Rebuilds only when a command already exists or add is true, so name and keycode changes made
     * before attachment just store values. The old command is removed first so the canvas never
     * holds two for one softkey; a key-bound replacement is not added to the canvas.
     */
    private void updateCommand(boolean add){
        if(this.command != null){
            MainCanvas.getInstance().removeCommand(command);
        }
        if(this.command != null || add){
            this.command = new ActionCommand(name, commandType, 0, JsArgs.compile(this.clickScript)
                    ,this.clickScript, this);
            if(this.keyCode == 9999){
                MainCanvas.getInstance().addCommand(command);
            }
        }
    }
}
