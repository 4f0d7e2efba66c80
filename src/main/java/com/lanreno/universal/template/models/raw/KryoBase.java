/*
 * Serializes model objects with Kryo and stores them as Base64 strings in the app's private
 * SharedPreferences file named after the package, one key per name. getKryo builds a fresh Kryo on
 * each call with the model classes registered. save and load both take that instance, and because
 * Kryo numbers registered classes in call order, writer and reader must register the same classes
 * in the same order. The instantiator strategy tries a no-arg constructor and otherwise falls back
 * to Objenesis.
 */
package com.lanreno.universal.template.models.raw;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.objenesis.strategy.StdInstantiatorStrategy;

public class KryoBase {
	
	protected static Kryo getKryo() {
		Kryo kryo = new Kryo();
		kryo.setAsmEnabled(true);
		kryo.register(ArrayList.class);
		kryo.register(Category.class);
		kryo.register(Item.class);
		kryo.register(Field.class);
		kryo.register(App.class);
		kryo.register(Block.class);
		kryo.register(CustomScreen.class);
		kryo.register(HashMap.class);
		kryo.register(Topic.class);
		kryo.register(DiscussionPost.class);
		kryo.register(Profile.class);
		kryo.register(Deletion.class);
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		return kryo;
	}
	
	protected static void save(Kryo kryo, String name, Object object, Context c) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		Output output = new Output(baos);
		
		// close flushes Kryo's buffer into baos, so it must run before toByteArray.
		kryo.writeObject(output, object);
		output.close();
		
		String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		
        SharedPreferences sp = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        String previous = sp.getString(name, null);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, base64);
        // commit writes synchronously; the lines after it only log the lengths and whether the
        // value matches the old one.
        boolean successful = editor.commit();
        
        if(previous != null)
        		Log.e("KryoBase", "Loaded " + name + " as length: " + previous.length());
        Log.e("KryoBase", "Wrote " + name + " as length: " + base64.length());
        if(base64.equals(previous))
        		Log.e("KryoBase", "Identical to previous value");
        else
        		Log.e("KryoBase", "Previous value was not the same :(");
        
	}

	@SuppressWarnings("unchecked")
	protected static Object load(Kryo kryo, String name, @SuppressWarnings("rawtypes") Class type, Context c) {
		Log.e("KB", "Context? " + c);
		SharedPreferences sp = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        String base64 = sp.getString(name, null);
        // An absent or empty entry returns null, leaving callers to supply a default.
        if(base64==null || base64.length()<=0) {
        		return null;
        }
        byte[] fileBytes = Base64.decode(base64, Base64.DEFAULT);

        Input input = new Input(fileBytes);
        // type must match the class written by save, or decoding fails.
        Object output = kryo.readObject(input, type);
        input.close();
        
        return output;
        
	}
}
